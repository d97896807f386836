package org.dmfs.mimedir;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Reads MIME directory text (vCard, iCalendar) from a stream. It serves two kinds of readers:
 * {@link #read(char[], int, int)} returns the raw text with all line endings exactly as they are in
 * the input, {@link #readLine()} returns unfolded content lines. Don't mix both on one input.
 */
public class MimeDirReader extends java.io.Reader implements Reader
{
	private final String charset;

	private java.io.Reader in;

	/** A char read ahead while looking for the LF of a CRLF, -1 = none. */
	private int pushback;

	/** The physical line read ahead while looking for a folded continuation, null = none. */
	private String nextLine;

	/**
	 * Reads UTF-8 from input.
	 */
	public MimeDirReader(InputStream input)
	{
		this(input, "UTF-8", 0);
	}

	/**
	 * @param flags
	 *            not read by the reader.
	 */
	public MimeDirReader(InputStream input, String charset, int flags)
	{
		this.charset = charset == null ? "UTF-8" : charset;
		setInput(input);
	}

	/**
	 * Starts over on a new stream.
	 */
	public void setInput(InputStream input)
	{
		try
		{
			in = new InputStreamReader(input, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("unsupported charset " + charset, e);
		}
		pushback = -1;
		nextLine = null;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	/**
	 * Returns the next unfolded content line without line ending, null at the end of input. A line
	 * continues on each following line that starts with a space or a tab (which is removed). A line
	 * with a QUOTED-PRINTABLE parameter that ends with '=' (soft line break) continues on the next
	 * physical line; the '=' is removed. CRLF, LF and CR end lines.
	 */
	@Override
	public String readLine() throws IOException
	{
		String line = nextLine != null ? nextLine : readPhysicalLine();
		nextLine = null;
		if (line == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(line);
		while (true)
		{
			int len = result.length();
			if (len > 0 && result.charAt(len - 1) == '=' && isQuotedPrintable(result))
			{
				String next = readPhysicalLine();
				if (next == null)
				{
					break;
				}
				result.setLength(len - 1);
				result.append(next);
				continue;
			}
			String next = readPhysicalLine();
			if (next == null)
			{
				break;
			}
			if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t'))
			{
				result.append(next, 1, next.length());
			}
			else
			{
				nextLine = next;
				break;
			}
		}
		return result.toString();
	}

	/**
	 * Checks whether the name and parameter part (before the first ':') names QUOTED-PRINTABLE.
	 */
	private static boolean isQuotedPrintable(CharSequence line)
	{
		String s = line.toString();
		int colon = s.indexOf(':');
		return colon > 0 && s.substring(0, colon).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
	}

	/**
	 * Reads one physical line, without its line ending. Returns null at the end of input.
	 */
	private String readPhysicalLine() throws IOException
	{
		StringBuilder line = new StringBuilder(80);
		int c;
		while (true)
		{
			if (pushback >= 0)
			{
				c = pushback;
				pushback = -1;
			}
			else
			{
				c = in.read();
			}
			if (c < 0)
			{
				return line.length() == 0 ? null : line.toString();
			}
			if (c == '\n')
			{
				return line.toString();
			}
			if (c == '\r')
			{
				int n = in.read();
				if (n >= 0 && n != '\n')
				{
					pushback = n;
				}
				return line.toString();
			}
			line.append((char) c);
		}
	}
}
