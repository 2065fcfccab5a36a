package galvotec.base;

/**
 * What every recorded operation shares: the developer, the user of the running system.
 */
public class GeneralData {
	private static String developer = System.getProperty("user.name");

	private GeneralData() {}

	public static void init() {
		developer = System.getProperty("user.name");
	}

	public static String getDeveloper() {
		return developer;
	}
}
