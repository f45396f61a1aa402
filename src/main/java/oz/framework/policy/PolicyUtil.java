package oz.framework.policy;

/**
 * 메시지 출력 정책. 설정된 정책이 없으면 메시지를 그대로 돌려준다.
 */
public class PolicyUtil {
	public static String format(String message) {
		return message;
	}
}
