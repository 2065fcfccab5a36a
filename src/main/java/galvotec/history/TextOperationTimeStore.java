/*
 * Pairs operation hashes with recorded times in a static list. The history observer appends to the
 * list, and callers read times from it or prune it by history.
 */
package galvotec.history;

import java.util.ArrayList;
import java.util.List;

import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operations.OperationHistory;
import galvotec.util.Time;

import org.eclipse.core.runtime.Assert;

public class TextOperationTimeStore {
	static class OperationTimeDatum {
		private int hash;
		private long time;
		
		public OperationTimeDatum(int hash, long time) {
			this.hash = hash;
			this.time = time;
		}
		
		public int getHash() {return this.hash;}
		
		public long getTime() {return this.time;}
	}

	private TextOperationTimeStore() {}
	
	private static List<OperationTimeDatum> data = new ArrayList<>();
	
	public static void record(int hash, long time) {
		data.add(new OperationTimeDatum(hash, time));
	}
	
	/**
	 * Removes only the first entry with this hash, so deleteData drops one entry per text
	 * operation in the given history.
	 */
	private static void remove(int hash) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getHash() == hash) {
				data.remove(i);
				return;
			}
		}
	}
	
	/**
	 * When several entries share a hash, the first and oldest one wins. When none matches, the
	 * current time is returned instead.
	 */
	public static long getTime(int hash) {
		for (OperationTimeDatum item: data) {
			if (item.getHash() == hash) {
				return item.getTime();
			}
		}
		return Time.getCurrentTime();
	}
	
	public static void deleteData(OperationHistory history) {
		Assert.isNotNull(history);
		List<IOperation> operations = history.getOperations();
		for (IOperation op: operations) {
			if (op instanceof ITextOperation) {
				remove(((ITextOperation)op).getHash());
			}
		}
	}
}
