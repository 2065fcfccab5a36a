package galvotec.undoHistoryAccesser;

import java.io.SyncFailedException;

import galvotec.GalvoTec;
import galvotec.operation.IOperation;
import galvotec.operations.OperationHistory;
import galvotec.util.FileDataUtility;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Reads the undo history of a file's document.
 */
public class UndoHistoryAccessor {
	private UndoHistoryAccessor() {}

	/**
	 * @return the file's document undo history, oldest first, translated
	 * @throws SyncFailedException if the document has no undo manager or the recorder has no
	 *         operation history
	 */
	public static OperationHistory getOperationHistory(IFile file) throws SyncFailedException {
		IDocumentUndoManager manager = getDocUndoManager(file);
		IOperationHistory history = GalvoTec.getDefaultOperationHistory();
		if (manager == null || history == null) {
			throw new SyncFailedException("No undo history for " + file);
		}
		OperationHistory ret = new OperationHistory();
		for (IUndoableOperation op : history.getUndoHistory(manager.getUndoContext())) {
			IOperation translated = OperationTranslator.translateOperation(op);
			if (translated != null) {
				ret.add(translated);
			}
		}
		return ret;
	}

	/**
	 * @return the undo manager of the file's document
	 */
	public static IDocumentUndoManager getDocUndoManager(IFile file) {
		return DocumentUndoManagerRegistry.getDocumentUndoManager(FileDataUtility.getDocument(file));
	}
}
