package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.mimedir.exceptions.ComponentException;
import org.dmfs.mimedir.exceptions.FormatException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.util.Flags;

/**
 * A component (vCard, VCALENDAR, VTODO, ...): properties in insertion order and nested components.
 */
public abstract class Component extends MimeDirObject
{
	/**
	 * Profile flag: unknown properties and components are kept instead of rejected.
	 */
	protected static final int TOLERANT = 16;

	protected int profile;

	private final List properties = new ArrayList();

	private final List components = new ArrayList();

	/**
	 * Creates an empty component.
	 */
	public Component(int profile)
	{
		this.profile = profile;
	}

	/**
	 * Reads a component from reader, whose BEGIN line has been consumed already, up to and
	 * including its END line (or the end of input).
	 * 
	 * @throws FormatException
	 *             if a line can't be read as property or component of this one.
	 */
	public Component(Reader reader, int profile) throws IOException, FormatException
	{
		this(profile);
		read(reader);
	}

	/**
	 * Reads properties and sub-components up to the END line of this component.
	 */
	void read(Reader reader) throws IOException, FormatException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			if (line.regionMatches(true, 0, "END:", 0, 4))
			{
				return;
			}
			String name = beginName(line);
			try
			{
				if (name != null)
				{
					addComponent(readComponent(name, reader));
					continue;
				}
				PropertyName propertyName = PropertyName.parse(line);
				if (propertyName == null)
				{
					if (Flags.isSet(profile, TOLERANT))
					{
						continue;
					}
					throw new FormatException("invalid content line \"" + line + "\"");
				}
				addProperty(createProperty(propertyName));
			}
			catch (PropertyException e)
			{
				throw (FormatException) new FormatException(e.getMessage()).initCause(e);
			}
			catch (ComponentException e)
			{
				throw (FormatException) new FormatException(e.getMessage()).initCause(e);
			}
		}
	}

	private Component readComponent(String name, Reader reader) throws IOException, FormatException
	{
		Class componentClass = ComponentRegistry.get(name);
		if (componentClass != null)
		{
			return instantiate(componentClass, reader, profile);
		}
		if (Flags.isSet(profile, TOLERANT))
		{
			return new GenericComponent(name, reader, profile);
		}
		throw new FormatException("unknown component \"" + name + "\"");
	}

	public void addProperty(Property property)
	{
		properties.add(property);
	}

	/**
	 * Returns the properties with the given name (case-insensitive), in insertion order.
	 */
	public List getProperties(String name)
	{
		List result = new ArrayList();
		for (Iterator it = properties.iterator(); it.hasNext();)
		{
			Property property = (Property) it.next();
			if (property.getName().equalsIgnoreCase(name))
			{
				result.add(property);
			}
		}
		return result;
	}

	/**
	 * Creates the property for a name: an instance of classFor(name) built through its public
	 * (PropertyName) constructor. An unknown name becomes a plain Property in a tolerant profile.
	 */
	protected Property createProperty(PropertyName propertyName) throws PropertyException
	{
		String name = propertyName.getName();
		Class propertyClass;
		try
		{
			propertyClass = classFor(name);
		}
		catch (PropertyException e)
		{
			if (Flags.isSet(profile, TOLERANT))
			{
				return new Property(propertyName);
			}
			throw e;
		}
		try
		{
			return (Property) propertyClass.getConstructor(PropertyName.class).newInstance(propertyName);
		}
		catch (InvocationTargetException e)
		{
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (ClassCastException e)
		{
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (SecurityException e)
		{
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}

	/**
	 * Returns the property class for name. This default knows no properties.
	 */
	protected Class classFor(String name) throws PropertyException
	{
		throw new PropertyException("\"" + name + "\" not applicable for current profile");
	}

	public void addComponent(Component component) throws ComponentException
	{
		components.add(component);
	}

	/**
	 * Adds the content lines of all properties, then those of all sub-components, to out.
	 */
	public ArrayList appendLines(ArrayList out)
	{
		for (Iterator it = properties.iterator(); it.hasNext();)
		{
			out.add(it.next().toString());
		}
		for (Iterator it = components.iterator(); it.hasNext();)
		{
			((Component) it.next()).appendLines(out);
		}
		return out;
	}

	/**
	 * Writes all properties, then all sub-components.
	 */
	@Override
	public void write(LineWriter writer) throws IOException
	{
		for (Iterator it = properties.iterator(); it.hasNext();)
		{
			((Property) it.next()).write(writer);
		}
		for (Iterator it = components.iterator(); it.hasNext();)
		{
			((Component) it.next()).write(writer);
		}
	}
}
