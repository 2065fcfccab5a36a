package galvotec.operation;

/**
 * Whether a text change came from a paste, a cut or neither.
 */
public enum CcpType {
	NORMAL,
	PASTE,
	CUT
}
