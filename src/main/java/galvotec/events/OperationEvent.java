/*
 * Wraps one non-null IOperation and classifies it into an EventType. The classification uses the
 * operation's runtime class and, for file operations, their action type.
 */
package galvotec.events;

import galvotec.operation.CommitOperation;
import galvotec.operation.FileOperation;
import galvotec.operation.IOperation;
import galvotec.operation.MenuOperation;

import org.eclipse.core.runtime.Assert;

public class OperationEvent {
	public enum EventType {
		FILE_NEW,
		FILE_OPEN,
		FILE_SAVE,
		FILE_CLOSE,
		FILE_ACT,
		MENU,
		UNDO,
		REDO,
		COMMIT,
		OTHERS
	}
	
	private IOperation operation;
	
	public OperationEvent(IOperation operation) {
		Assert.isNotNull(operation);
		
		this.operation = operation;
	}
	
	public IOperation getOperation() {
		return operation;
	}
	
	/**
	 * The checks run in order: FileOperation, then MenuOperation, then CommitOperation. A
	 * FileOperation whose action type matches none of the five branches falls through to OTHERS,
	 * as does any other class. UNDO and REDO are never returned here.
	 */
	public EventType getEventType() {
		if (operation instanceof FileOperation) {
			FileOperation o = (FileOperation)operation;
			if (o.getActionType() == FileOperation.Type.OPEN) {
				return EventType.FILE_OPEN;
			} else if (o.getActionType() == FileOperation.Type.CLOSE) {
				return EventType.FILE_CLOSE;
			} else if (o.getActionType() == FileOperation.Type.ACT) {
				return EventType.FILE_ACT;
			} else if (o.getActionType() == FileOperation.Type.SAVE) {
				return EventType.FILE_SAVE;
			} else if (o.getActionType() == FileOperation.Type.NEW) {
				return EventType.FILE_NEW;
			}
		} else if (operation instanceof MenuOperation) {
			return EventType.MENU;
		} else if (operation instanceof CommitOperation) {
			return EventType.COMMIT;
		}
		
		return EventType.OTHERS;
	}
}
