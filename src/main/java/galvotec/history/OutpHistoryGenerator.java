/*
 * Transforms a recorded operation history for output in three passes run in a fixed order, each
 * taking the previous pass's result. The first pass tags text edits that directly follow Paste or
 * Cut menu commands. The second groups operations by file and replays text edits on the last known
 * code with OperationRestager. It then nulls the code of each FileOperation whose snapshot equals
 * that replayed code or falls inside an undone span. The last pass drops the space insert/delete
 * pairs that directly follow compound operations.
 */
package galvotec.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galvotec.operation.CcpType;
import galvotec.operation.CompoundOperation;
import galvotec.operation.FileOperation;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operation.MenuOperation;
import galvotec.operation.NormalOperation;
import galvotec.operations.IOperationHistoryTransformer;
import galvotec.operations.OperationHistory;
import galvotec.replaybase.OperationRestager;
import galvotec.util.StringComparer;

import org.eclipse.core.runtime.Assert;

public class OutpHistoryGenerator implements IOperationHistoryTransformer {
	/**
	 * An OperationHistory tagged with the single file whose operations it holds; the file must not
	 * be null.
	 */
	private static class FileOperationHistory extends OperationHistory {
		private String file;

		public FileOperationHistory(String file, List<IOperation> operations) {
			super(operations);

			Assert.isNotNull(file);

			this.file = file;
		}

		public String getFile() {
			return this.file;
		}
	}

	private static OutpHistoryGenerator instance = new OutpHistoryGenerator();

	private OutpHistoryGenerator() {
	}

	public static OutpHistoryGenerator getInstance() {
		return instance;
	}

	/**
	 * set paste/cut data, remove redundant code and remove the temporary edits
	 * following compound operations in the given operation history
	 */
	@Override
	public OperationHistory perform(OperationHistory history) {
		Assert.isNotNull(history);

		history = this.setCcpData(history);
		history = this.omitRedundantCode(history);
		history = this.removeAfterTriggered(history);

		return history;
	}

	/**
	 * remove redundant code in the given operation history
	 * 
	 * @param history
	 * @return
	 */
	private OperationHistory omitRedundantCode(OperationHistory history) {
		Assert.isNotNull(history);

		List<IOperation> operations = history.getOperations();
		// Groups are handled one after another against the same list. Each group's pass changes
		// FileOperation objects in place rather than the list itself.
		List<FileOperationHistory> foh = this.divideHistoryByFile(operations);
		for (FileOperationHistory item : foh) {
			operations = this.omitRedundantCodeForFile(item, operations);
		}
		return new OperationHistory(operations);
	}

	/**
	 * return a list of operation history that contains only one file's
	 * operation.
	 * 
	 * @param operations
	 * @return
	 */
	private List<FileOperationHistory> divideHistoryByFile(List<IOperation> operations) {
		Assert.isNotNull(operations);

		HashMap<String, FileOperationHistory> map = new HashMap<String, FileOperationHistory>();
		// Leaves of a compound operation are filed one by one under their own files, and menu and
		// other operations are left out. The map's values come back in no fixed order.
		for (final IOperation op : operations) {
			if (op instanceof NormalOperation) {
				this.addMap((NormalOperation) op, map);
			} else if (op instanceof CompoundOperation) {
				CompoundOperation o = (CompoundOperation) op;
				List<NormalOperation> nos = o.getLeaves();
				for (final NormalOperation no : nos) {
					this.addMap(no, map);
				}
			} else if (op instanceof FileOperation) {
				this.addMap((FileOperation) op, map);
			}
		}

		return new ArrayList<FileOperationHistory>(map.values());
	}

	private void addMap(final IOperation operation, final HashMap<String, FileOperationHistory> map) {
		Assert.isTrue(operation instanceof NormalOperation || operation instanceof CompoundOperation
				|| operation instanceof FileOperation);
		Assert.isNotNull(map);

		// The first operation seen for a file creates its group, so each group keeps the input
		// order of that file's operations.
		if (map.containsKey(operation.getFile())) {
			FileOperationHistory his = map.get(operation.getFile());
			his.add(operation);
		} else {
			String file = operation.getFile();
			FileOperationHistory fileOpeHis = new FileOperationHistory(file, new ArrayList<IOperation>());
			fileOpeHis.add(operation);
			map.put(file, fileOpeHis);
		}
	}

	/**
	 * omit redundant Code data in the given FileOperationHistory
	 * 
	 * @param foh
	 * @param operations
	 * @return
	 */
	private List<IOperation> omitRedundantCodeForFile(FileOperationHistory foh, List<IOperation> operations) {
		Assert.isNotNull(foh);
		Assert.isNotNull(operations);

		// currentCode stays null until the first usable FileOperation snapshot. Text edits before
		// that have nothing to be replayed on and are skipped.
		String currentCode = null;
		List<IOperation> fops = foh.getOperations();
		OperationRestager restager = new OperationRestager(foh.getFile());

		for (final IOperation op : fops) {
			if (op instanceof NormalOperation) {
				if (currentCode == null) {
					continue;
				}

				currentCode = restager.restage(currentCode, (ITextOperation) op);
			} else if (op instanceof CompoundOperation) {
				if (currentCode == null) {
					continue;
				}

				currentCode = restager.restage(currentCode, (ITextOperation) op);
			} else if (op instanceof FileOperation) {
				// A snapshot taken inside an undone span has its code cleared and is not adopted
				// as the base, so replay carries on from the older code.
				if (UndoneRecords.betweenUndoing(new OperationHistory(fops), foh.getFile(), op.getTime())) {
					((FileOperation) op).setCode(null);
				} else if (currentCode == null) {
					// Example: an open holding "ab" becomes the base; if replaying a following
					// edit yields "abc", a later save holding "abc" has its code set to null,
					// while one holding "abx" becomes the new base.
					currentCode = ((FileOperation) op).getCode();
				} else if (!StringComparer.isSame(currentCode, ((FileOperation) op).getCode())) {
					currentCode = ((FileOperation) op).getCode();
				} else {
					((FileOperation) op).setCode(null);
				}
			}
		}

		return operations;
	}

	/**
	 * set paste/cut type for the operation following a Paste/Cut menu
	 * operation
	 * 
	 * @param history
	 * 
	 * @return
	 */
	private OperationHistory setCcpData(OperationHistory history) {
		Assert.isNotNull(history);

		final List<IOperation> operations = history.getOperations();
		// Starts at index 1 because each edit is compared with the operation just before it.
		// Example: for [menu paste, edit], the edit at index 1 is replaced by a copy with every
		// field kept and CcpType.PASTE. An edit after a menu with any other label is left as is.
		for (int i = 1; i < operations.size(); i++) {
			final IOperation operation = operations.get(i);
			if (operation instanceof NormalOperation && operations.get(i - 1) instanceof MenuOperation) {
				MenuOperation mo = (MenuOperation) operations.get(i - 1);
				NormalOperation no = (NormalOperation) operations.get(i);
				if (StringComparer.isSame(mo.getLabel(), "org.eclipse.ui.edit.paste")) {
					NormalOperation newOp = new NormalOperation(no.getStart(), no.getInsertedText(),
							no.getDeletedText(), no.getHash(), no.getFile(), no.getTime(), CcpType.PASTE,
							no.getDeveloper());
					operations.set(i, newOp);
				} else if (StringComparer.isSame(mo.getLabel(), "org.eclipse.ui.edit.cut")) {
					NormalOperation newOp = new NormalOperation(no.getStart(), no.getInsertedText(),
							no.getDeletedText(), no.getHash(), no.getFile(), no.getTime(), CcpType.CUT,
							no.getDeveloper());
					operations.set(i, newOp);
				}
			}
		}

		return new OperationHistory(operations);
	}

	/**
	 * remove the pairs of inserting and deleting a space at offset 0 that
	 * directly follow a compound operation
	 */
	private OperationHistory removeAfterTriggered(OperationHistory history) {
		final List<IOperation> operations = history.getOperations();
		for (int i = 0; i < operations.size(); i++) {
			IOperation op = operations.get(i);
			if (op instanceof CompoundOperation) {
				// Only the run directly after the compound operation is scanned. The scan stops at
				// the first pair that is not a one-space insert at offset 0 followed by its
				// delete, which is the pair afterTriggered in TextOperationTimeObserver produces.
				int j = i + 1;
				// This bound keeps j + 1 inside the list.
				while (j < operations.size() - 1) {
					IOperation op1 = operations.get(j);
					IOperation op2 = operations.get(j + 1);
					if (!(op1 instanceof NormalOperation)) {
						break;
					}
					if (!(op2 instanceof NormalOperation)) {
						break;
					}
					NormalOperation no1 = (NormalOperation) op1;
					NormalOperation no2 = (NormalOperation) op2;
					if (no1.getStart() == 0 && no2.getStart() == 0 && " ".equals(no1.getInsertedText())
							&& "".equals(no1.getDeletedText()) && "".equals(no2.getInsertedText())
							&& " ".equals(no2.getDeletedText())) {
						// Removing twice at j drops both halves, since the second shifts into j; j
						// stays put to test the next pair. Example: [compound, +" "@0, -" "@0,
						// edit] becomes [compound, edit].
						operations.remove(j);
						operations.remove(j);
					} else {
						break;
					}
				}
			}
		}

		return new OperationHistory(operations);
	}
}
