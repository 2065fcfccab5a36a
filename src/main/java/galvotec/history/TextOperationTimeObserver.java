/*
 * Listens to the platform operation history and handles four jobs on the relevant events. It
 * records when operations happen, counts them, tracks undo and redo of text operations, and asks
 * the active editor to save its history once the count reaches a threshold. Times are stored in
 * TextOperationTimeStore under the undoable operation's hashCode. For triggered operations it also
 * walks the nested text changes by reflection and edits each affected document so the change
 * reaches the editor. Only the single shared instance is used.
 */
package galvotec.history;

import java.lang.reflect.Field;
import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.editors.MyCompilationUnitEditorActionContributor;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.undoHistoryAccesser.OperationTranslator;
import galvotec.util.FileDataUtility;
import galvotec.util.StringComparer;
import galvotec.util.Time;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.TriggeredOperations;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.undo.IDocumentUndoManager;
import org.eclipse.ui.IEditorInput;

public class TextOperationTimeObserver implements IOperationHistoryListener{
	/**
	 * Compared with >=, so each event seen while the count is 100 or more asks the active editor
	 * to save.
	 */
	public static final int HISTORY_LENGTH_THRES = 100;
	
	private static TextOperationTimeObserver instance = new TextOperationTimeObserver();

	private TextOperationTimeObserver() {
		
	}
	
	public static TextOperationTimeObserver getInstance() {
		return instance;
	}
	
	@Override
	public void historyNotification(OperationHistoryEvent event) {
		final int eventType = event.getEventType();
		IUndoableOperation op = event.getOperation();
		
		//Time recording
		if ((op instanceof TriggeredOperations && eventType == OperationHistoryEvent.DONE) ||
			(!(op instanceof TriggeredOperations) && eventType == OperationHistoryEvent.OPERATION_ADDED)) {
			// A triggered operation gets its time when it is DONE, and any other operation when it
			// is added. The time is stored under the operation's hashCode, and the counter rises
			// by one each time.
			int hash = op.hashCode();
			long time = Time.getCurrentTime();
			TextOperationTimeStore.record(hash, time);
			
			OperationCounter.addCount();
		}
		
		//publish operations only after the Triggered components are processed
		if(op instanceof TriggeredOperations && eventType == OperationHistoryEvent.OPERATION_ADDED) {
			// The walk happens on OPERATION_ADDED while timing waits for DONE, so the same
			// triggered operation is handled on two different events.
			afterTriggered(op);
		}
		
		/**
		 * Translate the operation from the org.eclipse.text.undo package into
		 * an operation of the galvotec.operation package.
		 */
		IOperation o = OperationTranslator.translateOperation(op);
		
		/**
		 * Record undo/redo of text operations
		 */
		if (eventType == OperationHistoryEvent.UNDONE) {
			// An undo that does not translate to a text operation returns early, which also skips
			// the save check below for that event.
			if (o == null || !(o instanceof ITextOperation)) return;
			
			UndoneRecords.registerUndoneOperation(o.getTime(), ((ITextOperation)o).getHash(), o.getFile());
			
		} else if (eventType == OperationHistoryEvent.REDONE && o instanceof ITextOperation) {
			// Removes the latest undone record with this hash, so snapshots in that span are no
			// longer treated as undone.
			UndoneRecords.registerRedoneOperation(((ITextOperation)o).getHash());
		}

		/**
		 * When the operation count reaches HISTORY_LENGTH_THRES, the
		 * history of the active editor is saved.
		 */
		if (OperationCounter.getCount() >= HISTORY_LENGTH_THRES) {
			MyCompilationUnitEditor editor = MyCompilationUnitEditorActionContributor.getActiveEditor();
			// With no active editor, nothing is saved on this event.
			if (editor != null) {
				editor.saveHistory();
			}
		}
	}
	
	/**
	 * Walks the given operation through reflection and, for each text change,
	 * inserts and removes a space at the start of its document so that the
	 * change is noticed by the editor.
	 */
	private void afterTriggered(IUndoableOperation operation) {
		// Dispatch goes by exact class name, so any class that matches none of the three names is
		// ignored.
		Class<? extends Object> c = operation.getClass();
		String className = c.getName();
		
		try {
			if (StringComparer.isSame(className, "org.eclipse.text.undo.DocumentUndoManager$UndoableTextChange")) {
				Field fStart = c.getDeclaredField("fStart");
				Field fEnd = c.getDeclaredField("fEnd");
				Field fText = c.getDeclaredField("fText");
				Field fPreservedText = c.getDeclaredField("fPreservedText");
				Field fUndoManager = c.getDeclaredField("fDocumentUndoManager");
				
				fStart.setAccessible(true);
				fEnd.setAccessible(true);
				fText.setAccessible(true);
				fPreservedText.setAccessible(true);
				fUndoManager.setAccessible(true);
				
				IDocumentUndoManager undoManager = (IDocumentUndoManager)fUndoManager.get(operation);
				// The editor is found through the hash of the document undo manager that the
				// change holds.
				MyCompilationUnitEditor editor = MyCompilationUnitEditor.getEditorByDocumentUndoManagerHash(undoManager.hashCode());
				IFile file = editor.getInputFile();
				IEditorInput input = editor.getEditorInput();
				IDocument doc = FileDataUtility.getDocument(file);
				editor.getDocumentProvider().changed(input);
				
				try {
					String tempString = " ";
					// Inserting one space at offset 0 and then removing it leaves the text
					// unchanged but fires two document edits. A BadLocationException is ignored.
					doc.replace(0, 0, tempString);
					doc.replace(0, tempString.length(), "");
				} catch (BadLocationException e) {
				}
			} else if (StringComparer.isSame(className, "org.eclipse.text.undo.DocumentUndoManager$UndoableCompoundTextChange")) {
				// Compound changes and triggered operations recurse into their child lists,
				// skipping entries that are not undoable operations.
				Field fChanges = c.getDeclaredField("fChanges");
				fChanges.setAccessible(true);
				@SuppressWarnings("rawtypes")
				List changes = (List)fChanges.get(operation);
				for (Object item: changes) {
					if (item instanceof IUndoableOperation) {
						// Each recursive call has its own catch, so a NullPointerException in one
						// child ends only that child and the loop continues with the rest.
						afterTriggered((IUndoableOperation)item);
					}
				}
			} else if (StringComparer.isSame(className, "org.eclipse.core.commands.operations.TriggeredOperations")) {
				Field children = c.getDeclaredField("children");
				children.setAccessible(true);
				@SuppressWarnings("rawtypes")
				List aChildren = (List)children.get(operation);
				for (Object item: aChildren) {
					if (item instanceof IUndoableOperation) {
						afterTriggered((IUndoableOperation)item);
					}
				}
			}
			
		} catch(NullPointerException e) {
			/**
			 * When there exists discrepancy between this program and the 3rd party plugin,
			 * the NullPointerException is possibly thrown out, which should be captured.
			 */
			return;
		} catch (NoSuchFieldException e) {
			// Should not reach here
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// Should not reach here
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			// Should not reach here
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives the constant's name for a history event type, or "unknown" for any other value.
	 */
	public String eventTypeString(int eventType) {
		String ret;
		
		switch(eventType) {
		case OperationHistoryEvent.ABOUT_TO_EXECUTE:
			ret = "ABOUT_TO_EXECUTE";
			break;
		case OperationHistoryEvent.ABOUT_TO_REDO:
			ret = "ABOUT_TO_REDO";
			break;
		case OperationHistoryEvent.ABOUT_TO_UNDO:
			ret = "ABOUT_TO_UNDO";
			break;
		case OperationHistoryEvent.DONE:
			ret = "DONE";
			break;
		case OperationHistoryEvent.OPERATION_ADDED:
			ret = "OPERATION_ADDED";
			break;
		case OperationHistoryEvent.OPERATION_CHANGED:
			ret = "OPERATION_CHANGED";
			break;
		case OperationHistoryEvent.OPERATION_NOT_OK:
			ret = "OPERATION_NOT_OK";
			break;
		case OperationHistoryEvent.OPERATION_REMOVED:
			ret = "OPERATION_REMOVED";
			break;
		case OperationHistoryEvent.REDONE:
			ret = "REDONE";
			break;
		case OperationHistoryEvent.UNDONE:
			ret = "UNDONE";
			break;
		default:
			ret = "unknown";
			break;
		}
		
		return ret;
	}
}
