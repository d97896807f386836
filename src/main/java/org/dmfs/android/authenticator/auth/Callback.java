package org.dmfs.android.authenticator.auth;

/**
 * A simple callback interface, e.g. for being used by {@link AuthSchemeProvider}s.
 */
public interface Callback
{
	/**
	 * An implementation should handle data passed as the argument.
	 * 
	 * @param data
	 *            The data to handle.
	 */
	public void handle(Object data);
}
