package org.dmfs.mimedir;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the bytes of a stream through unchanged, except a leading UTF-8 byte order mark (EF BB BF),
 * which is dropped.
 */
public class MimeDirInputStream extends InputStream
{
	private final InputStream in;

	/** Bytes read from the start of the stream that turned out not to be a BOM. */
	private byte[] head;
	private int headPos;
	private boolean started = false;

	public MimeDirInputStream(InputStream in)
	{
		this.in = in;
	}

	private void start() throws IOException
	{
		if (started)
		{
			return;
		}
		started = true;
		byte[] buffer = new byte[3];
		int count = 0;
		int r;
		while (count < 3 && (r = in.read(buffer, count, 3 - count)) >= 0)
		{
			count += r;
		}
		if (count == 3 && (buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB && (buffer[2] & 0xFF) == 0xBF)
		{
			count = 0;
		}
		head = new byte[count];
		System.arraycopy(buffer, 0, head, 0, count);
		headPos = 0;
	}

	@Override
	public int read() throws IOException
	{
		start();
		if (headPos < head.length)
		{
			return head[headPos++] & 0xFF;
		}
		return in.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		start();
		if (length == 0)
		{
			return 0;
		}
		int count = Math.min(length, head.length - headPos);
		System.arraycopy(head, headPos, buffer, offset, count);
		headPos += count;
		if (count == length)
		{
			return count;
		}
		// fill the rest from the stream, readers take a short first read for all there is
		int read = in.read(buffer, offset + count, length - count);
		return read < 0 ? (count > 0 ? count : -1) : count + read;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
