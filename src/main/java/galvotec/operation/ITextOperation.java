package galvotec.operation;

/**
 * A change of a document's text.
 */
public interface ITextOperation extends IOperation {
	/**
	 * @return the hashCode of the Eclipse undoable operation this one was translated from
	 */
	int getHash();
}
