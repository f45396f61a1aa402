package oz.framework.policy;

/**
 * 보안 정책 설정. sessionKeys 가 비어 있으면 세션을 검사하지 않는다.
 * useSecurityDataField 는 데이터 필드 변환기가 설정되었는지, securityDataField 는 그 변환기이다.
 */
public class SecurityPolicyManagerEx {
	public String[] sessionKeys = new String[0];
	public boolean useSecurityDataField = false;
	public IUserSecurityDataField securityDataField = null;
}
