package oz.server;

/**
 * 서버 실행 형태. 이 웹 애플리케이션은 단독 실행 서버가 아니다.
 */
public class OZServer {
	public static boolean isBareStandAlone = false;
}
