package galvotec.history;

/**
 * Counts the operations added to the workbench's operation history since the last reset.
 */
public class OperationCounter {
	private static int count = 0;

	private OperationCounter() {}

	public static void addCount() {
		count++;
	}

	public static int getCount() {
		return count;
	}

	public static void resetCount() {
		count = 0;
	}
}
