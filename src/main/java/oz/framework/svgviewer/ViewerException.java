/*
 * Checked exception for viewer failures that carries only a message.
 */
package oz.framework.svgviewer;

public class ViewerException extends Exception {
	public ViewerException(String message) {
		super(message);
	}
}
