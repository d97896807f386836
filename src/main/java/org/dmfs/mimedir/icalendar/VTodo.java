/*
 * Describes the VTODO calendar component. A static table maps each allowed property name to a
 * definition that names the entity class representing it, and the table is filled once when the
 * class loads. During parsing, classFor looks names up in that table and throws for any name not
 * listed. Output wraps the lines produced by the superclass in BEGIN:VTODO and END:VTODO.
 * registerComponent enters this class in ComponentRegistry under the name VTODO.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.Reader;
import org.dmfs.mimedir.exceptions.FormatException;
import org.dmfs.mimedir.exceptions.PropertyException;

public class VTodo extends Component
{

	/**
	 * Shared by all instances and keyed by property name; because put overwrites, a later
	 * registration under the same name replaces the earlier definition.
	 */
	private final static Map propertyMap = new HashMap();

	/**
	 * Constructor to create a new to-do object
	 */
	public VTodo(Integer profile) throws IOException, FormatException, PropertyException
	{
		super(profile.intValue());
	}

	/**
	 * Constructor to read a to-do from input.
	 */
	public VTodo(Reader reader, Integer profile) throws IOException, FormatException
	{
		super(reader, profile.intValue());
	}

	/**
	 * Public so more property names can be added at run time; the key is the definition's name
	 * exactly as given, so lookups must match it character for character, case included.
	 */
	public static void registerProperty(PropertyDefinition definition)
	{
		propertyMap.put(definition.name, definition);
	}

	/**
	 * Registers this class as component type for VTODO.
	 */
	public static void registerComponent()
	{
		ComponentRegistry.register("VTODO", VTodo.class);
	}

	/**
	 * Runs once when the class is loaded, so the table is complete before any instance looks up a
	 * property.
	 */
	static
	{
		// descriptive properties
		registerProperty(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "LOCATION", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "UID", 0, 1));

		// event meta properties
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));

		// recurrency defining properties
		registerProperty(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		registerProperty(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		registerProperty(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));

		// event duration
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "DUE", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));

		// todo
		registerProperty(new PropertyDefinition(TextEntity.class, "PERCENT-COMPLETE", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "PRIORITY", 0, 1));

		// calendar access
		registerProperty(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));

		// security classification
		registerProperty(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));

		// composition
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		registerProperty(new PropertyDefinition(DateTimeEntity.class, "COMPLETED", 0, 1));
		registerProperty(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));

		// miscellaneous properties
		registerProperty(new PropertyDefinition(TextEntity.class, "ATTACH", 0, -1));
		registerProperty(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		registerProperty(new PropertyDefinition(TextListEntity.class, "CATEGORIES", 0, -1));
		registerProperty(new PropertyDefinition(TextEntity.class, "COMMENT", 0, -1));
		registerProperty(new PropertyDefinition(TextEntity.class, "RELATED-TO", 0, -1));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.mimedir.Component#classFor(java.lang.String)
	 */
	@Override
	protected Class classFor(String type) throws PropertyException
	{
		// find the corresponding property definition
		return findProperty(type).entityClass;
	}

	private static PropertyDefinition findProperty(String type) throws PropertyException
	{
		// A null result means the name was never registered; the raw Map needs the cast back to
		// PropertyDefinition.
		PropertyDefinition definition = (PropertyDefinition) propertyMap.get(type);

		if (definition != null)
		{
			return definition;
		}

		// Every unregistered name, for example X-FOO, ends here, and the message quotes the name.
		throw new PropertyException("\"" + type + "\" not applicable for current profile");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.mimedir.Component#appendLines(java.util.ArrayList)
	 */
	@Override
	public ArrayList appendLines(ArrayList out)
	{
		// BEGIN goes in before the superclass appends the properties, so the list reads BEGIN,
		// properties, END; the same list is returned so calls can be chained.
		out.add("BEGIN:VTODO");
		super.appendLines(out);
		out.add("END:VTODO");

		return out;
	}

	@Override
	public String getContentType()
	{
		// Returns an empty string rather than a MIME type.
		return "";
	}

	@Override
	public void write(LineWriter writer) throws IOException
	{
		// Same framing as appendLines, but written straight to the writer.
		writer.writeLine("BEGIN:VTODO");
		super.write(writer);
		writer.writeLine("END:VTODO");
	}

}
