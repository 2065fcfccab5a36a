/*
 * Keeps one flag from operation-history events: any ABOUT_TO_EXECUTE sets it, and the next
 * OPERATION_ADDED clears it. InteractionHistoryManager reads the flag to skip recording
 * interaction operations in between.
 */
package galvotec.history;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

public class TriggeredOperationsObserver implements IOperationHistoryListener{
	private static TriggeredOperationsObserver instance = new TriggeredOperationsObserver();
	
	private TriggeredOperationsObserver() {}
	
	public static TriggeredOperationsObserver getInstance() {
		return instance;
	}

	private boolean isRefactoring = false;
	
	@Override
	public void historyNotification(OperationHistoryEvent event) {
		if(event.getEventType() == OperationHistoryEvent.ABOUT_TO_EXECUTE) {
			isRefactoring = true;
		} else if(event.getEventType() == OperationHistoryEvent.OPERATION_ADDED && isRefactoring) {
			isRefactoring = false;
		}
	}
	
	public boolean duringRefactoring() {
		return this.isRefactoring;
	}
}
