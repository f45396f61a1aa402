package oz.util;

import java.util.Hashtable;

/**
 * 요청의 속성 이름과 값.
 */
public class OZAttributeList extends Hashtable {
}
