package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.dmfs.mimedir.exceptions.FormatException;

/**
 * Base of all MIME directory objects (vCards, iCalendar objects and their components).
 */
public abstract class MimeDirObject
{
	public abstract void write(LineWriter writer) throws IOException;

	public abstract String getContentType();

	/**
	 * Reads the next object from reader: skips empty lines, expects BEGIN:X and returns an instance
	 * of the class that {@link ComponentRegistry} holds for X. Returns null at the end of input.
	 * 
	 * @throws FormatException
	 *             if the first line is no BEGIN line or X is not registered.
	 */
	public static MimeDirObject parse(MimeDirReader reader, int profile) throws IOException, FormatException
	{
		String line;
		do
		{
			line = reader.readLine();
			if (line == null)
			{
				return null;
			}
		} while (line.trim().length() == 0);

		String name = beginName(line);
		if (name == null)
		{
			throw new FormatException("expected BEGIN, got \"" + line + "\"");
		}
		Class componentClass = ComponentRegistry.get(name);
		if (componentClass == null)
		{
			throw new FormatException("unknown component \"" + name + "\"");
		}
		return instantiate(componentClass, reader, profile);
	}

	/**
	 * Returns the component name of a BEGIN line, null if line is no BEGIN line.
	 */
	static String beginName(String line)
	{
		return line.regionMatches(true, 0, "BEGIN:", 0, 6) ? line.substring(6).trim() : null;
	}

	/**
	 * Builds a component through its public (Reader, Integer) constructor.
	 */
	static Component instantiate(Class componentClass, Reader reader, int profile) throws IOException, FormatException
	{
		try
		{
			return (Component) componentClass.getConstructor(Reader.class, Integer.class).newInstance(reader, Integer.valueOf(profile));
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			if (cause instanceof FormatException)
			{
				throw (FormatException) cause;
			}
			throw (FormatException) new FormatException("could not read " + componentClass.getName()).initCause(cause);
		}
		catch (ReflectiveOperationException e)
		{
			throw (FormatException) new FormatException("could not instantiate " + componentClass.getName()).initCause(e);
		}
		catch (ClassCastException e)
		{
			throw (FormatException) new FormatException("could not instantiate " + componentClass.getName()).initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			throw (FormatException) new FormatException("could not instantiate " + componentClass.getName()).initCause(e);
		}
		catch (SecurityException e)
		{
			throw (FormatException) new FormatException("could not instantiate " + componentClass.getName()).initCause(e);
		}
	}
}
