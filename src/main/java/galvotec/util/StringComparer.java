package galvotec.util;

public class StringComparer {
	private StringComparer() {}

	/**
	 * @return true if both are equal or both are null
	 */
	public static boolean isSame(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}
}
