package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.util.DecoderException;

/**
 * A content line "[group.]NAME[;PARAM=VALUE[,VALUE]...][;BARE]...:value". Parameter names are
 * case-insensitive; bare parameter values (vCard 2.1 style, "TEL;HOME:") are kept apart until
 * {@link #init()} or {@link #attach(ParameterResolver)} resolves them. An unchanged line read from
 * input is written back exactly as it came.
 */
public class ContentLine
{
	private static final String[] BARE_ENCODINGS = { "BASE64", "B", "QUOTED-PRINTABLE", "8BIT", "7BIT" };

	private final PropertyName name;

	/** Upper-case parameter name -> ArrayList of values. */
	private final Map parameters = new LinkedHashMap();

	private final List bareValues = new ArrayList();

	/** The text value as written (escaped), unless bytes is set. */
	private String value = "";

	/** The binary value, null for text. */
	private byte[] bytes;

	/** The line as read, null once anything was changed or for a line built by code. */
	private String raw;

	public ContentLine(PropertyName name)
	{
		this.name = name;
		String line = name.getRawLine();
		if (line != null)
		{
			parse(line);
			raw = line;
		}
	}

	private void parse(String line)
	{
		int len = line.length();
		int i = 0;
		while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':')
		{
			++i;
		}
		while (i < len && line.charAt(i) == ';')
		{
			int start = ++i;
			while (i < len && "=;:".indexOf(line.charAt(i)) < 0)
			{
				++i;
			}
			String parameter = line.substring(start, i).trim();
			if (i < len && line.charAt(i) == '=')
			{
				++i;
				while (true)
				{
					if (i < len && line.charAt(i) == '"')
					{
						int end = line.indexOf('"', i + 1);
						end = end < 0 ? len : end;
						addValue(parameter, line.substring(i + 1, end));
						i = end + 1;
						// skip anything between the closing quote and the next delimiter
						while (i < len && ",;:".indexOf(line.charAt(i)) < 0)
						{
							++i;
						}
					}
					else
					{
						start = i;
						while (i < len && ",;:".indexOf(line.charAt(i)) < 0)
						{
							++i;
						}
						addValue(parameter, line.substring(start, i));
					}
					if (i < len && line.charAt(i) == ',')
					{
						++i;
					}
					else
					{
						break;
					}
				}
			}
			else if (parameter.length() > 0)
			{
				bareValues.add(parameter);
			}
		}
		value = i < len ? line.substring(i + 1) : "";
	}

	/**
	 * Decodes the value according to its ENCODING parameter (a bare encoding value counts as one):
	 * BASE64 and B give binary bytes, QUOTED-PRINTABLE gives text in the CHARSET (default UTF-8)
	 * with line breaks escaped as "\n"; ENCODING and CHARSET are dropped then. 8BIT and 7BIT need no
	 * decoding.
	 * 
	 * @throws EncodingException
	 *             for an unknown encoding or charset.
	 * @throws DecoderException
	 *             if the value is not valid in its encoding.
	 */
	public void init() throws EncodingException, DecoderException
	{
		for (Iterator it = bareValues.iterator(); it.hasNext();)
		{
			String bare = (String) it.next();
			for (String encoding : BARE_ENCODINGS)
			{
				if (encoding.equalsIgnoreCase(bare) && !parameters.containsKey("ENCODING"))
				{
					it.remove();
					addValue("ENCODING", bare);
					raw = null;
					break;
				}
			}
		}

		String encoding = getParameter("ENCODING");
		if (encoding == null || bytes != null || "8BIT".equalsIgnoreCase(encoding) || "7BIT".equalsIgnoreCase(encoding))
		{
			return;
		}
		if ("BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding))
		{
			try
			{
				bytes = Base64.decode(value, Base64.DEFAULT);
			}
			catch (IllegalArgumentException e)
			{
				throw (DecoderException) new DecoderException("invalid BASE64 value of " + name).initCause(e);
			}
			value = null;
		}
		else if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
		{
			String charset = getParameter("CHARSET");
			try
			{
				String text = new String(decodeQuotedPrintable(value), charset == null ? "UTF-8" : charset);
				value = text.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
			}
			catch (UnsupportedEncodingException e)
			{
				throw (EncodingException) new EncodingException("unsupported charset " + charset).initCause(e);
			}
			catch (IllegalArgumentException e)
			{
				throw (EncodingException) new EncodingException("unsupported charset " + charset).initCause(e);
			}
			parameters.remove("ENCODING");
			// the text is no longer in that charset, it's written as UTF-8
			parameters.remove("CHARSET");
			raw = null;
		}
		else
		{
			throw new EncodingException("unsupported encoding " + encoding);
		}
	}

	private static byte[] decodeQuotedPrintable(String text) throws DecoderException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		int len = text.length();
		for (int i = 0; i < len; ++i)
		{
			char c = text.charAt(i);
			if (c != '=')
			{
				// non-ASCII chars may slip in unencoded, keep them as UTF-8
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
				continue;
			}
			if (i + 1 >= len)
			{
				// soft line break at the end
				break;
			}
			int hi = i + 2 < len ? Character.digit(text.charAt(i + 1), 16) : -1;
			int lo = i + 2 < len ? Character.digit(text.charAt(i + 2), 16) : -1;
			if (hi < 0 || lo < 0)
			{
				throw new DecoderException("invalid QUOTED-PRINTABLE sequence at " + i);
			}
			out.write(hi * 16 + lo);
			i += 2;
		}
		return out.toByteArray();
	}

	/**
	 * Turns each bare parameter value that resolver knows into a value of the parameter it names,
	 * e.g. "HOME" into TYPE=HOME. Values the resolver returns null for stay bare.
	 */
	public void attach(ParameterResolver resolver)
	{
		for (Iterator it = bareValues.iterator(); it.hasNext();)
		{
			String bare = (String) it.next();
			String parameter = resolver.resolve(bare);
			if (parameter != null && parameter.length() > 0)
			{
				it.remove();
				addValue(parameter, bare);
				raw = null;
			}
		}
	}

	/**
	 * Adds value to the values of parameter, unless it already holds it (case-insensitively). An
	 * empty value is replaced by the first real one.
	 */
	private void addValue(String parameter, String newValue)
	{
		String key = parameter.toUpperCase(Locale.ROOT);
		List values = (List) parameters.get(key);
		if (values == null)
		{
			values = new ArrayList();
			parameters.put(key, values);
		}
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			String v = (String) it.next();
			if (v.equalsIgnoreCase(newValue))
			{
				return;
			}
			if (v.length() == 0)
			{
				it.remove();
			}
		}
		values.add(newValue == null ? "" : newValue);
	}

	private static String key(String parameter) throws ParameterException
	{
		if (parameter == null || parameter.trim().length() == 0)
		{
			throw new ParameterException("missing parameter name");
		}
		return parameter.trim().toUpperCase(Locale.ROOT);
	}

	public boolean hasParameter(String parameter)
	{
		return parameter != null && parameters.containsKey(parameter.toUpperCase(Locale.ROOT));
	}

	/**
	 * Returns the value of parameter, several values joined with ",", null when absent.
	 */
	public String getParameter(String parameter)
	{
		List values = parameter == null ? null : (List) parameters.get(parameter.toUpperCase(Locale.ROOT));
		return values == null ? null : TextUtils.join(",", values);
	}

	/**
	 * Adds a value to parameter, keeping the ones it has.
	 */
	public void addParameter(String parameter, String value) throws ParameterException
	{
		addValue(key(parameter), value);
		raw = null;
	}

	/**
	 * Replaces all values of parameter by value.
	 */
	public void setParameter(String parameter, String value) throws ParameterException
	{
		String key = key(parameter);
		parameters.remove(key);
		addValue(key, value);
		raw = null;
	}

	public void removeParameter(String parameter)
	{
		if (parameter != null && parameters.remove(parameter.toUpperCase(Locale.ROOT)) != null)
		{
			raw = null;
		}
	}

	/**
	 * The value as written, i.e. escaped text; a binary value is returned in BASE64.
	 */
	public String getValue()
	{
		return encodedValue();
	}

	/**
	 * Sets a text value, given already escaped. An ENCODING parameter no longer applies and is
	 * dropped.
	 */
	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
		this.bytes = null;
		parameters.remove("ENCODING");
		raw = null;
	}

	/**
	 * The binary value, decoding it first if needed; null if the value is text.
	 */
	public byte[] getBytes() throws EncodingException, DecoderException
	{
		init();
		return bytes;
	}

	/**
	 * Sets a binary value. It is written in BASE64 with ENCODING=b, or with the BASE64 encoding
	 * parameter it was read with.
	 */
	public void setBytes(byte[] data)
	{
		if (data == null)
		{
			setValue("");
			return;
		}
		String encoding = getParameter("ENCODING");
		if (!"B".equalsIgnoreCase(encoding) && !"BASE64".equalsIgnoreCase(encoding))
		{
			parameters.remove("ENCODING");
			addValue("ENCODING", "b");
		}
		bytes = data.clone();
		value = null;
		raw = null;
	}

	/**
	 * The text written after the ':'.
	 */
	public String encodedValue()
	{
		if (bytes != null)
		{
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		return value == null ? "" : value;
	}

	/**
	 * Renders the unfolded content line.
	 */
	@Override
	public String toString()
	{
		if (raw != null)
		{
			return raw;
		}
		StringBuilder line = new StringBuilder(80);
		line.append(name.toString());
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			line.append(';').append(entry.getKey()).append('=');
			boolean first = true;
			for (Iterator values = ((List) entry.getValue()).iterator(); values.hasNext();)
			{
				String v = ((String) values.next()).replace("\"", "");
				if (!first)
				{
					line.append(',');
				}
				first = false;
				if (v.indexOf(',') >= 0 || v.indexOf(';') >= 0 || v.indexOf(':') >= 0)
				{
					line.append('"').append(v).append('"');
				}
				else
				{
					line.append(v);
				}
			}
		}
		for (Iterator it = bareValues.iterator(); it.hasNext();)
		{
			line.append(';').append(it.next());
		}
		return line.append(':').append(encodedValue()).toString();
	}
}
