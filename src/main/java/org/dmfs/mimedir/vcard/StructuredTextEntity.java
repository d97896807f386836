/*
 * Holds a vCard property made of several escaped text parts joined with semicolons. The value
 * constructor escapes each part and only marks the join as pending. toString and write perform the
 * join into content on first use, so the text is built once, lazily.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;
import org.dmfs.util.EscapeUtils;

/**
 * An entity of the "text" value type accepting more than one value. In the content line the values are separated with ";", each value gets escaped.
 * 
 */
public class StructuredTextEntity extends VCardEntity
{
	private ArrayList values = null;
	/**
	 * True from the value constructor until the parts are first joined into content; the name-only
	 * constructor leaves it false.
	 */
	private boolean pendingWrite = false;

	public StructuredTextEntity(PropertyName name, TypeChecker typeChecker)
	{
		super(name, typeChecker);
		try
		{
			content.init();
		}
		catch (EncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (DecoderException e2)
		{
			e2.printStackTrace();
		}
	}

	public StructuredTextEntity(String group, String name, TypeChecker typeChecker, String[] values)
	{
		super(new PropertyName(group, name), typeChecker);
		this.values = new ArrayList();
		for (String value : values)
		{
			// Backslash, semicolon and comma are escaped, then CRLF and lone LF become the two
			// characters backslash-n; for example a;b becomes a\;b.
			this.values.add(EscapeUtils.escape(value, '\\', new char[]
			{ '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		pendingWrite = true;
	}

	@Override
	public String toString()
	{
		if (pendingWrite)
		{
			content.setValue(TextUtils.join(";", values));
			pendingWrite = false;
		}
		return super.toString();
	}

	@Override
	public void write(LineWriter writer) throws IOException
	{
		if (pendingWrite)
		{
			content.setValue(TextUtils.join(";", values));
			pendingWrite = false;
		}
		super.write(writer);
	}
}
