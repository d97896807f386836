package org.dmfs.android.calendarcontent.license;

import org.dmfs.text.Strings;

/**
 * Instances of this class represent the result of a synchronization.
 */
public class SyncResult
{

	/**
	 * Enum for a status code that informs the caller about the status of a sync operation.
	 */
	public enum Status
	{
		OK,
		UNCHANGED,
		REMOVED;
	}


	private String name;
	private String digest;
	/**
	 * Public and final, so the status can be read directly but never changed.
	 */
	public final Status status;


	public SyncResult(String name, String digest, Status status)
	{
		this.name = name;
		// The digest is kept in normalized form, so getDigest may differ from the constructor
		// argument.
		this.digest = Strings.normalize(digest);
		this.status = status;
	}


	/**
	 * @return The file name.
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * @return The digest of the file.
	 */
	public String getDigest()
	{
		return digest;
	}
}
