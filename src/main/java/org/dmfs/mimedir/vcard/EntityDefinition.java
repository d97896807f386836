package org.dmfs.mimedir.vcard;

/**
 * Defines a vCard entity: its name, the class that represents it, an optional type checker and
 * how often it may occur (-1 = no limit).
 */
public class EntityDefinition
{
	public final String name;
	public final Class entityClass;
	public final TypeChecker typeChecker;
	public final int minOccurrences;
	public final int maxOccurrences;

	public EntityDefinition(Class entityClass, String name)
	{
		this(entityClass, name, null, 0, -1);
	}

	public EntityDefinition(Class entityClass, String name, TypeChecker typeChecker)
	{
		this(entityClass, name, typeChecker, 0, -1);
	}

	public EntityDefinition(Class entityClass, String name, int minOccurrences, int maxOccurrences)
	{
		this(entityClass, name, null, minOccurrences, maxOccurrences);
	}

	private EntityDefinition(Class entityClass, String name, TypeChecker typeChecker, int minOccurrences, int maxOccurrences)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.typeChecker = typeChecker;
		this.minOccurrences = minOccurrences;
		this.maxOccurrences = maxOccurrences;
	}
}
