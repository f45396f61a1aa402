/*
 * Checked exception for JSON handling that keeps its own message and cause, and runs the message
 * through PolicyUtil.format whenever it is read or printed.
 */
package oz.util.json;

import oz.framework.policy.PolicyUtil;

/**
 * JSONException.
 */
public class JSONException extends Exception
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * The constructors set only this field, and getCause returns it.
	 */
	private Throwable cause;
	private String msg = "";
	
	/**
	 * Constructs a JSONException with an explanatory message.
	 * 
	 * @param message
	 *            Detail about the reason for the exception.
	 */
	public JSONException(final String message) 
	{
		super(message);
		msg = message;
	}
	
	public JSONException(final Throwable t) 
	{
		// t must be non-null, since its message is read first.
		super(t.getMessage());
		this.cause = t;
		msg = t.getMessage();
	}
	
	@Override
	public Throwable getCause() 
	{
		return this.cause;
	}
	
	@Override
	public String toString() 
	{
		return PolicyUtil.format(msg);
	}
	
	@Override
	public String getMessage() 
	{
		return PolicyUtil.format(msg);
	}
}
