package org.dmfs.android.calendarcontent.secrets;

/**
 * The callback handed to {@link SecretProvider#getSecret(android.content.Context, String, SecretCallback)} and {@link Secret#load(android.content.Context, SecretCallback)}.
 * Secrets are loaded synchronously, so it carries nothing.
 */
public class SecretCallback
{
}
