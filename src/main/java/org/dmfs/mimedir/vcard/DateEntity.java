/*
 * Holds a vCard date property; the value constructor formats a Date into the content with
 * DateFormatter, while the name-only constructor leaves content as it is.
 */
package org.dmfs.mimedir.vcard;

import java.util.Date;

import org.dmfs.mimedir.PropertyName;

/**
 * An entity with a date value.
 * 
 */
public class DateEntity extends VCardEntity
{

	public DateEntity(PropertyName name, TypeChecker typeChecker)
	{
		super(name, typeChecker);
	}

	public DateEntity(String group, String name, TypeChecker typeChecker, Date value)
	{
		super(new PropertyName(group, name), typeChecker);
		content.setValue(DateFormatter.format(value));
	}

}
