package galvotec.operation;

/**
 * An operation recorded while the developer works.
 */
public interface IOperation {
	/**
	 * @return workspace path of the file, or null when no recording editor was involved
	 */
	String getFile();

	/**
	 * @return the time of the operation in milliseconds
	 */
	long getTime();
}
