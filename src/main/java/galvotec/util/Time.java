package galvotec.util;

public class Time {
	private Time() {}

	/**
	 * @return the current time in milliseconds
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
