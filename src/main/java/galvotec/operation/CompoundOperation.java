/*
 * Groups text changes that are undone together and flattens them into plain replacements. The
 * children list is kept as passed in, not copied. getLeaves lets OperationRestager replay a
 * compound leaf by leaf. OperationHistoryWriter writes each child as a nested element because the
 * children field is a List.
 */
package galvotec.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Several text changes that are undone as one.
 */
public class CompoundOperation implements ITextOperation {
	private List<ITextOperation> children;
	private int hash;
	private String file;
	private long time;

	public CompoundOperation(List<ITextOperation> children, int hash, String file, long time) {
		this.children = children;
		this.hash = hash;
		this.file = file;
		this.time = time;
	}

	/**
	 * @return the NormalOperations of this compound, nested compounds flattened, in order
	 */
	public List<NormalOperation> getLeaves() {
		// Children are flattened depth first, so [A, compound[B, C], D] yields [A, B, C, D]. A
		// child that is neither kind is skipped.
		List<NormalOperation> ret = new ArrayList<NormalOperation>();
		for (ITextOperation child : children) {
			if (child instanceof CompoundOperation) {
				ret.addAll(((CompoundOperation) child).getLeaves());
			} else if (child instanceof NormalOperation) {
				ret.add((NormalOperation) child);
			}
		}
		return ret;
	}

	@Override
	public int getHash() {return this.hash;}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}
}
