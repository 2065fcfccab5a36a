package galvotec.editors;

import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditorActionContributor;
import org.eclipse.ui.IEditorPart;

/**
 * Action bar contributor of MyCompilationUnitEditor. It remembers the recording editor it was
 * last made active for.
 */
@SuppressWarnings("restriction")
public class MyCompilationUnitEditorActionContributor extends CompilationUnitEditorActionContributor {
	private static MyCompilationUnitEditor activeEditor = null;

	/**
	 * @return the recording editor this contributor was last made active for, or null
	 */
	public static MyCompilationUnitEditor getActiveEditor() {
		return activeEditor;
	}

	@Override
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		activeEditor = (part instanceof MyCompilationUnitEditor) ? (MyCompilationUnitEditor) part : null;
	}

	@Override
	public void dispose() {
		activeEditor = null;
		super.dispose();
	}
}
