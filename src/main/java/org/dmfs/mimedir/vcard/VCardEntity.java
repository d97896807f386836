/*
 * Base vCard property; when given a type checker, it attaches itself to its content as resolver,
 * and resolve answers TYPE for values the checker accepts.
 */
package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.ParameterResolver;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.PropertyName;

public class VCardEntity extends Property implements ParameterResolver
{
	private TypeChecker typeChecker;

	VCardEntity(PropertyName name, TypeChecker typeChecker)
	{
		super(name);
		this.typeChecker = typeChecker;
		if (this.typeChecker != null)
		{
			this.content.attach(this);
		}
	}

	@Override
	public String resolve(String parameterName)
	{
		if (typeChecker.check(parameterName))
		{
			return "TYPE";
		}
		return null;
	}
}
