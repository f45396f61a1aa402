package oz.framework.policy;

import com.ralreto.log4oz.OZLog;

/**
 * 사이트에서 제공하는 데이터 필드 변환기. 컬럼 값을 쓰기 전에 바꾼다.
 */
public interface IUserSecurityDataField {
	public Object convert(OZLog logger, Object request, Object ozconn, Object value, String name, int type);
}
