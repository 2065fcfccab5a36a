package galvotec.operations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.util.StringComparer;

import org.eclipse.core.runtime.Assert;

/**
 * A list of recorded operations.
 */
public class OperationHistory {
	private List<IOperation> operations;

	public OperationHistory() {
		this.operations = new ArrayList<IOperation>();
	}

	/**
	 * The given list is copied, so changing this history leaves the list as it was.
	 */
	public OperationHistory(List<IOperation> operations) {
		Assert.isNotNull(operations);
		this.operations = new ArrayList<IOperation>(operations);
	}

	public List<IOperation> getOperations() {
		return this.operations;
	}

	public void add(IOperation op) {
		this.operations.add(op);
	}

	/**
	 * Adds the other history's operations to this one.
	 */
	public void merge(OperationHistory history) {
		Assert.isNotNull(history);
		this.operations.addAll(history.getOperations());
	}

	/**
	 * Sorts by time. The sort is stable, so operations of the same time keep their order.
	 */
	public void sort() {
		this.operations.sort(Comparator.comparingLong(IOperation::getTime));
	}

	/**
	 * @param file the file's path, or null for the operations recorded with no file
	 * @return a new history of the file's non-text operations
	 */
	public OperationHistory getInteractionHistory(String file) {
		OperationHistory ret = new OperationHistory();
		for (IOperation op : this.operations) {
			if (!(op instanceof ITextOperation) && StringComparer.isSame(op.getFile(), file)) {
				ret.add(op);
			}
		}
		return ret;
	}

	/**
	 * Removes the operations that the strategy says are to be filtered.
	 */
	public void filter(OperationHistoryFilterStrategy strategy) {
		Assert.isNotNull(strategy);
		this.operations.removeIf(strategy::beFiltered);
	}
}
