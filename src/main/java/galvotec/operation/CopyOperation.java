package galvotec.operation;

/**
 * A copy of the selected text in a recording editor.
 */
public class CopyOperation implements IOperation {
	private int offset;
	private String copiedText;
	private long time;
	private String file;

	public CopyOperation(int offset, String copiedText, long time, String file) {
		this.offset = offset;
		this.copiedText = copiedText;
		this.time = time;
		this.file = file;
	}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}
}
