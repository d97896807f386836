package org.dmfs.mimedir;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.exceptions.FormatException;

/**
 * A component of an unregistered type, read in a tolerant profile. It holds plain properties and
 * nested components and writes them back unchanged between BEGIN and END.
 */
class GenericComponent extends Component
{
	private final String name;

	GenericComponent(String name, Reader reader, int profile) throws IOException, FormatException
	{
		super(profile);
		this.name = name;
		read(reader);
	}

	@Override
	public ArrayList appendLines(ArrayList out)
	{
		out.add("BEGIN:" + name);
		super.appendLines(out);
		out.add("END:" + name);
		return out;
	}

	@Override
	public void write(LineWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:" + name);
		super.write(writer);
		writer.writeLine("END:" + name);
	}

	@Override
	public String getContentType()
	{
		return "";
	}
}
