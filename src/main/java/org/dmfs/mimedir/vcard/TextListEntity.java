/*
 * Stores a comma-joined list of text values as one vCard content value. Plain strings are escaped
 * one by one before joining, while values taken from other TextListEntity objects reuse their
 * already encoded content, so no part is escaped twice.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecoderException;
import org.dmfs.util.EscapeUtils;

/**
 * An entity with a list of text values
 * 
 */
public class TextListEntity extends VCardEntity
{

	public TextListEntity(PropertyName name, TypeChecker typeChecker)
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

	public TextListEntity(String group, String name, TypeChecker typeChecker, String[] values)
	{
		super(new PropertyName(group, name), typeChecker);
		setValues(values, ",");
	}

	public TextListEntity(String group, String name, TypeChecker typeChecker, String value)
	{
		super(new PropertyName(group, name), typeChecker);
		setValue(value);
	}

	public TextListEntity(String group, String name, TypeChecker typeChecker, ArrayList entityList) throws EncodingException, DecoderException
	{
		super(new PropertyName(group, name), typeChecker);
		setValuesFromEntities(entityList, ",");
	}

	public void setValues(String[] values, String separator)
	{
		// A null array throws here; an empty array produces an empty value, and a separator other
		// than a comma is used as given.
		int size = values.length;
		String[] encodedValues = new String[size];
		for (int i = 0; i < size; ++i)
		{
			// Commas inside a part are escaped, so the joining separator stays unambiguous: the
			// parts a,b and c give a\,b,c.
			encodedValues[i] = EscapeUtils.escape(values[i], '\\', new char[]
			{ '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n");
		}
		content.setValue(TextUtils.join(separator, encodedValues));
	}

	private void setValuesFromEntities(Collection values, String separator) throws EncodingException, DecoderException
	{
		List encodedValues = new ArrayList();
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			// Each element must be a TextListEntity, otherwise the cast throws ClassCastException.
			TextListEntity entity = (TextListEntity) it.next();
			encodedValues.add(entity.content.encodedValue());
		}
		content.setValue(TextUtils.join(separator, encodedValues));
	}

	public void setValue(String value)
	{
		// Treats the whole string as one item, so any comma in it is escaped rather than splitting
		// the list.
		content.setValue(EscapeUtils.escape(value, '\\', new char[]
		{ '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}
}
