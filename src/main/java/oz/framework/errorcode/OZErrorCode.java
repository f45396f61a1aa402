package oz.framework.errorcode;

/**
 * 오류 메시지.
 */
public class OZErrorCode {
	/**
	 * 예: "can't find an item has an id '12'".
	 */
	public static String makeMsgCannotFindAhasB(String a, String b, String value) {
		return "can't find " + a + " has " + b + " '" + value + "'";
	}
}
