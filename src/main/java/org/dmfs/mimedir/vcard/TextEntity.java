/*
 * Holds a single escaped vCard text value: the name-only constructor calls content.init, while the
 * value constructor escapes backslash, semicolon and comma and turns line breaks into backslash-n
 * before storing.
 */
package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;
import org.dmfs.util.EscapeUtils;

/**
 * A simple entity with an escaped "text" value.
 * 
 */
public class TextEntity extends VCardEntity
{

	public TextEntity(PropertyName name, TypeChecker typeChecker)
	{
		super(name, typeChecker);
		try
		{
			this.content.init();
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

	public TextEntity(String group, String name, TypeChecker typeChecker, String value)
	{
		super(new PropertyName(group, name), typeChecker);
		// CRLF is replaced before LF, so a Windows line break becomes one backslash-n and leaves
		// no stray carriage return.
		content.setValue(EscapeUtils.escape(value, '\\', new char[]
		{ '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}
}
