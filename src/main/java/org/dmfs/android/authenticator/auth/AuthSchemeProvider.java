package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;

/**
 * Extension of {@link Callback} for providing an {@link AuthSchemeFactory}.
 */
public interface AuthSchemeProvider extends Callback
{
	/**
	 * Returns the {@link AuthSchemeFactory} of this scheme.
	 * 
	 * @return The {@link AuthSchemeFactory}.
	 */
	public AuthSchemeFactory getAuthSchemeFactory();
}
