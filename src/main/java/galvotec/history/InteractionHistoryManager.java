package galvotec.history;

import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.events.OperationEvent;
import galvotec.events.OperationEventPublisher;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operations.OperationHistory;

import org.eclipse.core.runtime.Assert;

/**
 * Provide methods such as recording operations in memory.
 *
 */
public class InteractionHistoryManager {
	/**
	 * save the given operation to in-memory operation history
	 * 
	 * @param op
	 *            the operation to be saved, must NOT be ITextOperation
	 */
	public static void saveInteractionOperation(IOperation op) {
		Assert.isNotNull(op);
		// Text operations are kept out of the interaction history; passing one fails this
		// assertion.
		Assert.isTrue(!(op instanceof ITextOperation));
		/**
		 * Refactoring is not an interaction operation, so it won't be recorded
		 */
		TriggeredOperationsObserver trigObserver = TriggeredOperationsObserver.getInstance();
		// While the flag is set the operation is dropped completely. It is not stored, not
		// published, and breakOperation is not run.
		if(trigObserver.duringRefactoring()) {
			return;
		}
		
		MyCompilationUnitEditor.breakOperation();
		
		InteractionOperationStore store = InteractionOperationStore.getInstance();
		store.add(op);
		
		// Publishing comes after store.add, so listeners run once the operation is already in the
		// store.
		publishEvent(op);
	}
	
	public static void delete(String file) {
		InteractionOperationStore.getInstance().delete(file);
	}
	
	/**
	 * Wraps the store's per-file operations in a new OperationHistory.
	 */
	public static OperationHistory getOperationHistory(String file) {
		InteractionOperationStore store = InteractionOperationStore.getInstance();
		List<IOperation> operations = store.getInteractionHistory(file).getOperations();
		return new OperationHistory(operations);
	}
	
	private static void publishEvent(IOperation op) {
		OperationEventPublisher publisher = OperationEventPublisher.getInstance();
		OperationEvent e = new OperationEvent(op);
		publisher.acceptEvent(e);
	}
}
