/*
 * Wraps an org.json array parsed from text and rethrows the library's JSON errors as this
 * package's JSONException, so callers deal with one exception type.
 */
package oz.util.json;

/**
 * org.json 의 JSONArray 를 감싼다. 오류는 JSONException 이 된다.
 */
public class JSONArray {
	private org.json.JSONArray array;

	public JSONArray(String source) throws JSONException {
		try {
			array = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return array.length();
	}

	public Object get(int index) throws JSONException {
		try {
			// An index outside 0..length()-1 raises the library error, rethrown here as
			// JSONException.
			return array.get(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
