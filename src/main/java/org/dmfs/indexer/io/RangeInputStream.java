package org.dmfs.indexer.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.dmfs.indexer.object.IndexedObject;

/**
 * Reads the prepended bytes, then the byte ranges of a file, then the appended bytes. The ranges are {@link IndexedObject}s, each read from its start to its
 * end. Closing this stream doesn't close the file.
 */
public class RangeInputStream extends InputStream
{
	private final List ranges;

	private final RandomAccessFile file;

	private byte[] prefix = new byte[0];

	private byte[] suffix = new byte[0];

	/**
	 * The part being read: 0 is the prefix, 1 to ranges.size() the ranges, then the suffix.
	 */
	private int part = 0;

	/**
	 * The position within the part being read.
	 */
	private long offset = 0;


	public RangeInputStream(List ranges, RandomAccessFile file)
	{
		this.ranges = ranges;
		this.file = file;
	}


	/**
	 * Sets the bytes to read before the ranges.
	 */
	public void prepend(byte[] bytes)
	{
		prefix = bytes;
	}


	/**
	 * Sets the bytes to read after the ranges.
	 */
	public void append(byte[] bytes)
	{
		suffix = bytes;
	}


	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}


	@Override
	public int read(byte[] buffer, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		while (part <= ranges.size() + 1)
		{
			if (part == 0 || part == ranges.size() + 1)
			{
				byte[] bytes = part == 0 ? prefix : suffix;
				int count = (int) Math.min(len, bytes.length - offset);
				if (count > 0)
				{
					System.arraycopy(bytes, (int) offset, buffer, off, count);
					offset += count;
					return count;
				}
			}
			else
			{
				IndexedObject range = (IndexedObject) ranges.get(part - 1);
				int count = (int) Math.min(len, range.getEnd() - range.getStart() - offset);
				if (count > 0)
				{
					file.seek(range.getStart() + offset);
					count = file.read(buffer, off, count);
					if (count < 0)
					{
						throw new IOException("file ends before offset " + range.getEnd());
					}
					offset += count;
					return count;
				}
			}
			++part;
			offset = 0;
		}
		return -1;
	}
}
