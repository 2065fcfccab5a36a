package galvotec.replaybase;

import galvotec.operation.CompoundOperation;
import galvotec.operation.ITextOperation;
import galvotec.operation.NormalOperation;
import galvotec.util.StringComparer;

/**
 * Replays text operations of one file on its code.
 */
public class OperationRestager {
	private String file;

	public OperationRestager(String file) {
		this.file = file;
	}

	/**
	 * @return the code after the operation; changes of other files are left out
	 */
	public String restage(String code, ITextOperation op) {
		if (op instanceof CompoundOperation) {
			for (NormalOperation leaf : ((CompoundOperation) op).getLeaves()) {
				code = restage(code, leaf);
			}
		} else if (op instanceof NormalOperation && StringComparer.isSame(op.getFile(), file)) {
			NormalOperation no = (NormalOperation) op;
			int end = no.getStart() + no.getDeletedText().length();
			code = code.substring(0, no.getStart()) + no.getInsertedText() + code.substring(end);
		}
		return code;
	}
}
