package galvotec.util;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;

public class FileDataUtility {
	private FileDataUtility() {}

	/**
	 * @return the document of the file's connected text file buffer
	 * @throws NullPointerException if the file has no connected buffer
	 */
	public static IDocument getDocument(IFile file) {
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
	}

	/**
	 * @return the text of the file's document
	 * @throws NullPointerException if the file has no connected buffer
	 */
	public static String getSourceCode(IFile file) {
		return getDocument(file).get();
	}
}
