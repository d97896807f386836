package org.dmfs.mimedir;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps component names (VCARD, VCALENDAR, VTODO, ...) to the classes that read them. A registered
 * class needs a public (Reader, Integer) constructor. Names are case-insensitive.
 */
public class ComponentRegistry
{
	private static final Map components = Collections.synchronizedMap(new HashMap());

	public static void register(String name, Class componentClass)
	{
		components.put(name.toUpperCase(Locale.ROOT), componentClass);
	}

	/**
	 * Returns the class registered for name, null when unknown.
	 */
	public static Class get(String name)
	{
		return (Class) components.get(name.toUpperCase(Locale.ROOT));
	}
}
