/*
 * Records a run command or launch by its label; in the startup test the label is the command id.
 */
package galvotec.operation;

/**
 * A command or a launch that was run.
 */
public class MenuOperation implements IOperation {
	private long time;
	private String file;
	private String label;

	public MenuOperation(long time, String file, String label) {
		this.time = time;
		this.file = file;
		this.label = label;
	}

	public String getLabel() {return this.label;}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}
}
