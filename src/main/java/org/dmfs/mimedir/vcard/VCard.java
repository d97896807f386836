package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.Reader;
import org.dmfs.mimedir.exceptions.ComponentException;
import org.dmfs.mimedir.exceptions.FormatException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.util.Flags;

/**
 * Class representing a vCard file.
 * 
 */
public class VCard extends Component
{

	/**
	 * Maps an exact property name to its EntityDefinition. The table is static and shared by all
	 * VCards.
	 */
	private static final Map propertyMap = new HashMap();

	/**
	 * Default type checker for the EMAIL property.
	 */
	private static final TypeChecker emailTypeChecker = new EmailTypeChecker();

	/**
	 * Default type checker for the IMPP and X-foo properties.
	 */
	private static final TypeChecker imTypeChecker = new ImTypeChecker();

	/**
	 * Default type checker for the TEL entity.
	 */
	private static final TypeChecker telTypeChecker = new TelTypeChecker();

	/**
	 * Default type checker for the URL entity.
	 */
	private static final TypeChecker urlTypeChecker = new UrlTypeChecker();

	/**
	 * Default type checker for ADR entity.
	 */
	private static final TypeChecker addressTypeChecker = new AddressTypeChecker();

	/**
	 * Default type checker for X-ABRELATEDNAMES
	 */
	private static final TypeChecker relatedNamesTypeChecker = new RelatedNamesTypeChecker();

	/**
	 * Constructor to create a new vcard object
	 */
	public VCard(Integer profile) throws IOException, FormatException, PropertyException
	{
		// Only a newly built vCard gets VERSION 3.0 and PRODID here. A vCard read from input gets
		// missing entries only when write calls ensureRequiredProperties.
		super(profile.intValue());
		this.addProperty(createEntity("", "VERSION", "3.0"));
		this.addProperty(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
	}

	/**
	 * Constructor to read a vcard file from input.
	 */
	public VCard(Reader reader, Integer profile) throws IOException, FormatException
	{
		super(reader, profile.intValue());
	}

	/**
	 * Affects every VCard. A definition with an existing name replaces the old one.
	 */
	public static void registerDefinition(EntityDefinition definition)
	{
		propertyMap.put(definition.name, definition);
	}

	/**
	 * Lookup is by exact name, so every spelling that must be accepted needs its own entry, as
	 * with X-SKYPE and X-SKYPE-USERNAME.
	 */
	static
	{
		registerDefinition(new EntityDefinition(TextEntity.class, "EMAIL", emailTypeChecker));

		// mandatory entities
		registerDefinition(new EntityDefinition(TextEntity.class, "FN", 1, 1));

		// entities with text
		registerDefinition(new EntityDefinition(TextEntity.class, "PRODID", 0, 1));
		registerDefinition(new EntityDefinition(TextEntity.class, "NICKNAME"));
		registerDefinition(new EntityDefinition(TextEntity.class, "NOTE"));
		registerDefinition(new EntityDefinition(TextEntity.class, "ROLE"));
		registerDefinition(new EntityDefinition(TextEntity.class, "TEL", telTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "TITLE"));
		registerDefinition(new EntityDefinition(TextEntity.class, "UID"));
		registerDefinition(new EntityDefinition(TextEntity.class, "REV"));
		registerDefinition(new EntityDefinition(TextEntity.class, "URL", urlTypeChecker));

		// unique entities
		registerDefinition(new EntityDefinition(TextEntity.class, "VERSION", 1, 1));

		// IMPP like properties, additional ones can be registered with registerDefinition
		registerDefinition(new EntityDefinition(TextEntity.class, "X-AIM", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-JABBER", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ICQ", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-MSN", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-SKYPE", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-SKYPE-USERNAME", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-TWITTER", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-QQ", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-YAHOO", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-GROUPWISE", imTypeChecker));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-GADUGADU", imTypeChecker));

		registerDefinition(new EntityDefinition(TextEntity.class, "IMPP", imTypeChecker));

		registerDefinition(new EntityDefinition(TextEntity.class, "X-PHONETIC-FIRST-NAME"));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-PHONETIC-MIDDLE-NAME"));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-PHONETIC-LAST-NAME"));

		registerDefinition(new EntityDefinition(TextEntity.class, "KIND", 0, 1));
		registerDefinition(new EntityDefinition(TextEntity.class, "MEMBER"));

		// microsoft stuff
		registerDefinition(new EntityDefinition(TextEntity.class, "X-MS-TEL"));

		// apple stuff
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ABSHOWAS", 0, 1));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ABLABEL"));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ABRELATEDNAMES", relatedNamesTypeChecker));

		// Addressbook server
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ADDRESSBOOKSERVER-KIND", 0, 1));
		registerDefinition(new EntityDefinition(TextEntity.class, "X-ADDRESSBOOKSERVER-MEMBER"));

		// structured text entities
		registerDefinition(new EntityDefinition(StructuredTextEntity.class, "N", 1, 1));
		registerDefinition(new EntityDefinition(StructuredTextEntity.class, "ADR", addressTypeChecker));
		registerDefinition(new EntityDefinition(StructuredTextEntity.class, "ORG"));

		// text lists
		registerDefinition(new EntityDefinition(TextListEntity.class, "CATEGORIES"));

		// entities with a date value
		registerDefinition(new EntityDefinition(DateEntity.class, "BDAY", 0, 1));
		registerDefinition(new EntityDefinition(DateEntity.class, "X-ANNIVERSARY", 0, 1));
		registerDefinition(new EntityDefinition(DateEntity.class, "ANNIVERSARY", 0, 1));
		registerDefinition(new EntityDefinition(DateEntity.class, "X-ABDATE"));

		// photos
		registerDefinition(new EntityDefinition(PhotoEntity.class, "PHOTO"));
	}

	/**
	 * Entities are built through a public (PropertyName, TypeChecker) constructor. A registered
	 * class without one fails with NoSuchMethodException, reported as PropertyException.
	 */
	@Override
	protected Property createProperty(PropertyName propertyName) throws PropertyException
	{
		String name = propertyName.getName();
		EntityDefinition definition;
		try
		{
			definition = findDefinition(name);
		}
		catch (PropertyException e)
		{
			// With the TOLERANT flag set, an unknown name becomes a plain Property. Otherwise the lookup
			// failure is rethrown.
			if (Flags.isSet(profile, TOLERANT))
			{
				// tolerant profiles accept all properties
				return new Property(propertyName);
			}
			throw e;
		}

		VCardEntity e = null;

		// Every reflection failure becomes PropertyException. InvocationTargetException wraps
		// anything thrown by the entity constructor.
		try
		{
			e = (VCardEntity) definition.entityClass.getConstructor(PropertyName.class, TypeChecker.class).newInstance(propertyName,
				definition.typeChecker);
		}
		catch (SecurityException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}

		return e;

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
		return findDefinition(type).entityClass;
	}

	private static EntityDefinition findDefinition(String type) throws PropertyException
	{
		EntityDefinition definition = (EntityDefinition) propertyMap.get(type);

		if (definition != null)
		{
			return definition;
		}

		throw new PropertyException("\"" + type + "\" not applicable for current profile");
	}

	/**
	 * Creates an entity to be added to this vcard.
	 * 
	 * @param group
	 *            The group name of the entity, or an empty string if the entity should not be grouped.
	 * @param name
	 *            The name of the property.
	 * @param value
	 *            The value of the property. Its class selects the constructor of the entity.
	 * @return VCardEntity
	 * @throws PropertyException
	 *             if the property is unknown or the entity can't be created
	 */
	public static VCardEntity createEntity(String group, String name, Object value) throws PropertyException
	{
		// The constructor is chosen by the exact runtime class of value: a String, String[], Date
		// or byte[] selects the matching four-argument constructor. Any other class fails as
		// PropertyException. A null value throws NullPointerException from getClass, and that is
		// not caught.
		EntityDefinition definition = findDefinition(name);
		try
		{
			return (VCardEntity) definition.entityClass.getConstructor(String.class, String.class, TypeChecker.class, value.getClass()).newInstance(group,
				name, definition.typeChecker, value);

		}
		catch (SecurityException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
		catch (NoSuchMethodException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e1);
		}
	}

	/**
	 * A vCard holds properties only, so adding a component always fails.
	 */
	@Override
	public void addComponent(Component component) throws ComponentException
	{
		// vCards don't allow components.
		throw new ComponentException("vcard does not allow components");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.mimedir.Component#appendLines(java.util.ArrayList)
	 */
	@Override
	public ArrayList appendLines(ArrayList out)
	{
		// Unlike write, this does not fill in missing required properties.
		out.add("BEGIN:VCARD");
		super.appendLines(out);
		out.add("END:VCARD");

		return out;
	}

	@Override
	public void write(LineWriter writer) throws IOException
	{
		// Must run before the BEGIN line so the output always carries VERSION, PRODID, FN and N.
		// It changes this vCard itself, not just the output.
		this.ensureRequiredProperties();
		writer.writeLine("BEGIN:VCARD");
		super.write(writer);
		writer.writeLine("END:VCARD");
	}

	/**
	 * Check for the required VERSION, PRODID, N and FN entities and add default ones if they are missing.
	 */
	public void ensureRequiredProperties()
	{
		// A PropertyException skips the remaining checks and is only printed.
		try
		{
			if (this.getProperties("VERSION").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing VERSION");
				this.addProperty(createEntity("", "VERSION", "3.0"));
			}
			if (this.getProperties("PRODID").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing PRODID");
				this.addProperty(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
			}
			if (this.getProperties("FN").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing FN");
				this.addProperty(createEntity("", "FN", ""));
			}
			if (this.getProperties("N").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing N");
				// A one-element String[] makes createEntity pick the String[] constructor of
				// StructuredTextEntity.
				this.addProperty(createEntity("", "N", new String[]
				{ "" }));
			}
		}
		catch (PropertyException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getContentType()
	{
		return "text/vcard; charset=utf-8";
	}

}
