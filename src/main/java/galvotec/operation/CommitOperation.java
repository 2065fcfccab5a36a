package galvotec.operation;

/**
 * A commit declared by the user with its comment.
 */
public class CommitOperation implements IOperation {
	private String comment;
	private long time;
	private String file;

	public CommitOperation(String comment, long time, String file) {
		this.comment = comment;
		this.time = time;
		this.file = file;
	}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}
}
