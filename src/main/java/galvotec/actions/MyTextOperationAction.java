package galvotec.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * A text operation action that tells its listeners before and after it runs. TextOperationAction
 * is final, so the operation itself is left to one that this action holds.
 */
public class MyTextOperationAction extends TextEditorAction {
	private List<IActionListener> listeners = new ArrayList<IActionListener>();
	private TextOperationAction operation;

	public MyTextOperationAction(ResourceBundle bundle, String prefix, ITextEditor editor, int operationCode,
			boolean runsOnReadOnly) {
		super(bundle, prefix, editor);
		operation = new TextOperationAction(bundle, prefix, editor, operationCode, runsOnReadOnly);
		update();
	}

	public void addActionListener(IActionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void run() {
		for (IActionListener listener : listeners) {
			listener.aboutToBeRun(this);
		}
		operation.run();
		for (IActionListener listener : listeners) {
			listener.haveRun(this);
		}
	}

	@Override
	public void update() {
		if (operation != null) {
			operation.update();
			setEnabled(operation.isEnabled());
		}
	}

	@Override
	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		if (operation != null) {
			operation.setEditor(editor);
		}
	}
}
