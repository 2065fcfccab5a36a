/*
 * Holds one in-memory OperationHistory, created with room for 100 entries. Callers in the package
 * append operations to it, read a per-file view of it, and prune it by file.
 */
package galvotec.history;

import java.util.ArrayList;

import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operations.OperationHistory;
import galvotec.operations.OperationHistoryFilterStrategy;
import galvotec.util.StringComparer;

import org.eclipse.core.runtime.Assert;

public class InteractionOperationStore {
	private static InteractionOperationStore instance = new InteractionOperationStore();

	private InteractionOperationStore() {
		history = new OperationHistory(new ArrayList<>(100));
	}

	static InteractionOperationStore getInstance() {
		return instance;
	}

	private OperationHistory history;

	void add(IOperation op) {
		Assert.isNotNull(op);

		history.add(op);
	}

	OperationHistory getInteractionHistory(String file) {
		return history.getInteractionHistory(file);
	}

	void delete(String file) {
		history.filter(new OperationHistoryFilterStrategy() {

			@Override
			public boolean beFiltered(IOperation op) {
				// Only non-text operations whose file matches are marked for filtering; text
				// operations of that file are never marked.
				if (!(op instanceof ITextOperation) && (StringComparer.isSame(op.getFile(), file)))
					return true;
				return false;
			}
		});
	}
}
