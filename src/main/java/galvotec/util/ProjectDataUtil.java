package galvotec.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;

public class ProjectDataUtil {
	private ProjectDataUtil() {}

	/**
	 * @return the file of the active editor, or null if its input is no file
	 * @throws NullPointerException if there is no active window, page or editor
	 */
	public static IFile getActiveFile() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
				.getEditorInput().getAdapter(IFile.class);
	}

	/**
	 * @return the project of the file, or null for no file
	 */
	public static IProject getProject(IFile file) {
		return file == null ? null : file.getProject();
	}
}
