package org.dmfs.mimedir.vcard;

/**
 * Defines a vCard entity: its name, the class that represents it and an optional type checker. The occurrence counts its callers give are not kept.
 */
public class EntityDefinition
{
	public final String name;
	public final Class entityClass;
	public final TypeChecker typeChecker;

	public EntityDefinition(Class entityClass, String name)
	{
		this(entityClass, name, (TypeChecker) null);
	}

	public EntityDefinition(Class entityClass, String name, TypeChecker typeChecker)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.typeChecker = typeChecker;
	}

	public EntityDefinition(Class entityClass, String name, int minOccurrences, int maxOccurrences)
	{
		this(entityClass, name);
	}
}
