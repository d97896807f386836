/*
 * Fingerprints an object by taking the SHA-1 digest of the lines the selector doesn't match, each
 * ended by a newline, and returning it as lowercase hex in one FilterMatch.
 */
package org.dmfs.indexer.filter.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.indexer.filter.FilterMatch;
import org.dmfs.indexer.filter.PropertyFilter;

/**
 * Matches each object once, with the hex SHA-1 digest of its lines that the {@link LineSelector} does not match.
 */
public class HashFilter implements PropertyFilter
{
	private final LineSelector selector;

	private final MessageDigest digest;


	public HashFilter(LineSelector selector) throws NoSuchAlgorithmException
	{
		this.selector = selector;
		this.digest = MessageDigest.getInstance("SHA-1");
	}


	@Override
	public List match(List lines)
	{
		byte[] hash;
		// The digest keeps state between updates and is shared by every call, so the lock keeps
		// concurrent objects apart; digest() resets it afterwards.
		synchronized (digest)
		{
			for (int i = 0; i < lines.size(); ++i)
			{
				String line = (String) lines.get(i);
				if (!selector.matches(line))
				{
					digest.update(line.getBytes(StandardCharsets.UTF_8));
					// Without this separator, the lines "ab","c" and "a","bc" would hash alike.
					digest.update((byte) '\n');
				}
			}
			hash = digest.digest();
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (int i = 0; i < hash.length; ++i)
		{
			// The mask drops sign extension, so byte -1 (0xff) gives "f" then "f".
			hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(hash[i] & 0xf, 16));
		}
		List result = new ArrayList(1);
		result.add(new FilterMatch(this, hex.toString()));
		return result;
	}
}
