package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes content lines as UTF-8 straight to a stream: each line ends with CRLF, lines longer than 75
 * octets are folded (continuation lines start with one space) without splitting a multi-byte
 * character.
 */
public class LineWriter
{
	private static final int MAX_OCTETS = 75;
	private static final byte[] CRLF = { '\r', '\n' };

	private final OutputStream out;

	public LineWriter(OutputStream out)
	{
		this.out = out;
	}

	public void writeLine(String line) throws IOException
	{
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		int pos = 0;
		int limit = MAX_OCTETS;
		do
		{
			int end = Math.min(bytes.length, pos + limit);
			// never end a physical line inside a multi-byte character
			while (end < bytes.length && end > pos + 1 && (bytes[end] & 0xC0) == 0x80)
			{
				--end;
			}
			if (pos > 0)
			{
				out.write(' ');
			}
			out.write(bytes, pos, end - pos);
			out.write(CRLF);
			pos = end;
			limit = MAX_OCTETS - 1;
		} while (pos < bytes.length);
	}
}
