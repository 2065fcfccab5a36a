/*
 * Keeps a static list of undone text operations, each with its original time, the time it was
 * undone, its hash and its file. A redo removes a record, and betweenUndoing tells whether a time
 * falls inside some undone span of a file.
 */
package galvotec.history;

import java.util.ArrayList;
import java.util.List;

import galvotec.operations.OperationHistory;
import galvotec.util.StringComparer;
import galvotec.util.Time;

public class UndoneRecords {
	private static class Record {
		private long originalOperationTime;
		private long undoOperationTime;
		private int hash;
		private String file;
		
		public Record(long originalOperationTime, long undoOperationTime, int hash, String file) {
			this.originalOperationTime = originalOperationTime;
			this.undoOperationTime = undoOperationTime;
			this.hash = hash;
			this.file = file;
		}
		
		public long getOriginalOperationTime() {
			return this.originalOperationTime;
		}
		
		public long getUndoOperationTime() {
			return this.undoOperationTime;
		}
		
		public int getHash() {
			return this.hash;
		}
		
		public String getFile() {
			return this.file;
		}
	}
	
	private static List<Record> undone = new ArrayList<>();
	
	public static void registerUndoneOperation(long originalOperationTime, int hash, String file) {
		Record rec = new Record(originalOperationTime, Time.getCurrentTime(), hash, file);
		undone.add(rec);
	}
	
	public static void registerRedoneOperation(int hashCode) {
		// Scans from the end, so only the most recent record with this hash is removed; no match
		// leaves the list unchanged.
		for (int i = undone.size() - 1; i >= 0; i--) {
			Record rec = undone.get(i);
			if (rec.getHash() == hashCode) {
				undone.remove(i);
				return;
			}
		}
	}
	
	public static boolean betweenUndoing(OperationHistory history, String file, long time) {
		// Both ends are inclusive. A record for the same file with original time 100 and undo time
		// 250 matches times 100 through 250, so 200 gives true and 300 gives false.
		for (Record rec: undone) {
			if (StringComparer.isSame(file, rec.getFile()) &&
				rec.getOriginalOperationTime() <= time &&
				time <= rec.getUndoOperationTime()) {
				return true;
			}
		}
		return false;
	}
}
