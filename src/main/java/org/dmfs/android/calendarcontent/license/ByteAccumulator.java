package org.dmfs.android.calendarcontent.license;

import java.util.Arrays;

/**
 * Collects bytes in a growing buffer.
 */
public final class ByteAccumulator
{
	private byte[] buffer;
	private int length = 0;


	public ByteAccumulator(int initialCapacity)
	{
		buffer = new byte[initialCapacity];
	}


	/**
	 * Append count bytes of data, starting at offset.
	 */
	public void append(byte[] data, int offset, int count)
	{
		if (length + count > buffer.length)
		{
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
		}
		System.arraycopy(data, offset, buffer, length, count);
		length += count;
	}


	/**
	 * Returns a copy of the collected bytes.
	 */
	public byte[] toByteArray()
	{
		return Arrays.copyOf(buffer, length);
	}
}
