package galvotec.operations;

import galvotec.operation.IOperation;

public interface OperationHistoryFilterStrategy {
	/**
	 * @return true if the operation is to be removed from the history
	 */
	boolean beFiltered(IOperation op);
}
