package org.dmfs.indexer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.indexer.object.IndexedObject;
import org.dmfs.indexer.object.splitter.DelimitedSplitter;

/**
 * Reads a stream line by line and indexes the byte ranges of the objects that the registered splitters find.
 */
public class StreamIndexer
{
	private final InputStream in;

	private final List splitters = new ArrayList();

	/**
	 * The splitter of the open object, <code>null</code> outside of an object.
	 */
	private DelimitedSplitter current;

	/**
	 * The offset of the open object.
	 */
	private long objectStart;

	/**
	 * The unfolded lines of the open object.
	 */
	private List lines;

	/**
	 * The line being unfolded.
	 */
	private final ByteArrayOutputStream unfolded = new ByteArrayOutputStream();


	public StreamIndexer(InputStream in)
	{
		this.in = in;
	}


	public void addSplitter(DelimitedSplitter splitter)
	{
		splitters.add(splitter);
	}


	/**
	 * Reads the stream to its end and returns the objects found.
	 */
	public IndexResult index() throws IOException
	{
		List objects = new ArrayList();
		Map ranges = new HashMap();

		byte[] buffer = new byte[8192];
		byte[] line = new byte[256];
		int lineLength = 0;
		long lineStart = 0;
		int count;
		while ((count = in.read(buffer)) >= 0)
		{
			for (int i = 0; i < count; ++i)
			{
				if (lineLength == line.length)
				{
					byte[] larger = new byte[line.length * 2];
					System.arraycopy(line, 0, larger, 0, lineLength);
					line = larger;
				}
				line[lineLength++] = buffer[i];
				if (buffer[i] == '\n')
				{
					handleLine(line, lineLength, lineStart, objects, ranges);
					lineStart += lineLength;
					lineLength = 0;
				}
			}
		}
		if (lineLength > 0)
		{
			handleLine(line, lineLength, lineStart, objects, ranges);
		}
		return new IndexResult(objects, ranges);
	}


	private void handleLine(byte[] line, int length, long start, List objects, Map ranges)
	{
		if (current == null)
		{
			for (int i = 0; i < splitters.size(); ++i)
			{
				DelimitedSplitter splitter = (DelimitedSplitter) splitters.get(i);
				if (splitter.begins(line, length))
				{
					current = splitter;
					objectStart = start;
					lines = new ArrayList();
					unfolded.reset();
					unfolded.write(line, 0, contentLength(line, length));
					return;
				}
			}
			return;
		}

		if (current.ends(line, length))
		{
			flush();
			unfolded.write(line, 0, contentLength(line, length));
			flush();
			IndexedObject object = current.createObject(objectStart, start + length, lines);
			objects.add(object);
			Iterator matches = object.getMatches().iterator();
			while (matches.hasNext())
			{
				Object match = matches.next();
				List matched = (List) ranges.get(match);
				if (matched == null)
				{
					matched = new ArrayList();
					ranges.put(match, matched);
				}
				matched.add(object);
			}
			current = null;
			lines = null;
			return;
		}

		int contentLength = contentLength(line, length);
		if (contentLength > 0 && (line[0] == ' ' || line[0] == '\t'))
		{
			// continuation of a folded line
			unfolded.write(line, 1, contentLength - 1);
		}
		else
		{
			flush();
			unfolded.write(line, 0, contentLength);
		}
	}


	/**
	 * Adds the unfolded line to the lines of the open object.
	 */
	private void flush()
	{
		lines.add(new String(unfolded.toByteArray(), StandardCharsets.UTF_8));
		unfolded.reset();
	}


	/**
	 * Returns the length of the line without its line break.
	 */
	private static int contentLength(byte[] line, int length)
	{
		if (length > 0 && line[length - 1] == '\n')
		{
			--length;
		}
		if (length > 0 && line[length - 1] == '\r')
		{
			--length;
		}
		return length;
	}
}
