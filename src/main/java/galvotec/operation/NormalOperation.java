/*
 * Holds one replacement. When replayed, deletedText.length() characters at start are swapped for
 * insertedText.
 */
package galvotec.operation;

import galvotec.base.GeneralData;

/**
 * One text replacement: deletedText at start is replaced with insertedText.
 */
public class NormalOperation implements ITextOperation {
	private int start;
	private String insertedText;
	private String deletedText;
	private int hash;
	private String file;
	private long time;
	private CcpType ccpType;
	private String developer;

	/**
	 * The short form tags the change as CcpType.NORMAL and takes the developer GeneralData holds
	 * at construction time, so a later init does not change it.
	 */
	public NormalOperation(int start, String insertedText, String deletedText, int hash, String file, long time) {
		this(start, insertedText, deletedText, hash, file, time, CcpType.NORMAL, GeneralData.getDeveloper());
	}

	public NormalOperation(int start, String insertedText, String deletedText, int hash, String file, long time,
			CcpType ccpType, String developer) {
		this.start = start;
		this.insertedText = insertedText;
		this.deletedText = deletedText;
		this.hash = hash;
		this.file = file;
		this.time = time;
		this.ccpType = ccpType;
		this.developer = developer;
	}

	/**
	 * Worked example: on "int ab;" with start 4, deleted "ab" and inserted "xyz", replay cuts from
	 * 4 to 6, giving "int xyz;".
	 */
	public int getStart() {return this.start;}

	public String getInsertedText() {return this.insertedText;}

	public String getDeletedText() {return this.deletedText;}

	@Override
	public int getHash() {return this.hash;}

	@Override
	public String getFile() {return this.file;}

	@Override
	public long getTime() {return this.time;}

	public String getDeveloper() {return this.developer;}
}
