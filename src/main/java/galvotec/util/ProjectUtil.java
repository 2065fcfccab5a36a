/*
 * Writes a project's unsaved text buffers to disk, so the files on disk match their open
 * documents.
 */
package galvotec.util;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProjectUtil {
	private ProjectUtil() {}

	/**
	 * Saves the project's files that are changed but not saved.
	 */
	public static void saveAllFiles(IProject project) {
		for (IFileBuffer buffer : FileBuffers.getTextFileBufferManager().getFileBuffers()) {
			// Only dirty buffers whose location lies under the project's full path are saved.
			if (buffer.isDirty() && project.getFullPath().isPrefixOf(buffer.getLocation())) {
				try {
					// The true argument overwrites the file even if it is out of sync. A failed
					// commit is printed and the loop goes on to the next buffer.
					buffer.commit(null, true);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
