/*
 * Records a file event together with the file's source at that moment. Type says which event it
 * was. setCode lets the snapshot be replaced after the operation is built.
 */
package galvotec.operation;

/**
 * A file event of an editor with a snapshot of the file's source.
 */
public class FileOperation implements IOperation {
	public enum Type {
		NEW,
		OPEN,
		SAVE,
		CLOSE,
		ACT
	}

	private Type actionType;
	private long time;
	private String file;
	private String code;

	public FileOperation(Type actionType, long time, String file, String code) {
		this.actionType = actionType;
		this.time = time;
		this.file = file;
		this.code = code;
	}

	public Type getActionType() {return this.actionType;}

	public String getCode() {return this.code;}

	public void setCode(String code) {this.code = code;}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}
}
