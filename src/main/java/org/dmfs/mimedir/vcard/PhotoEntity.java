/*
 * Models a vCard photo that is either inline image bytes or a URI, told apart by the VALUE
 * parameter and the value text. setPhoto stores bytes and sets TYPE from the image header plus
 * VALUE=BINARY; setPhotoUri stores text, drops TYPE and sets VALUE=URI. isInline decides whether
 * getPhoto returns bytes, and getType falls back to sniffing those bytes when TYPE is absent.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.mimedir.PropertyName;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.util.DecoderException;

/**
 * A photo entity.
 * 
 */
public class PhotoEntity extends VCardEntity
{

	public PhotoEntity(PropertyName name, TypeChecker typeChecker)
	{
		super(name, typeChecker);

		try
		{
			this.content.init();

			// Fills TYPE only when parsing left none, using getType to sniff the decoded bytes; a
			// header that matches neither JPEG nor PNG adds an empty TYPE.
			if (!this.content.hasParameter("TYPE"))
			{
				this.content.addParameter("TYPE", this.getType());
			}
		}
		catch (EncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (DecoderException e2)
		{
			e2.printStackTrace();
		}
		catch (ParameterException e3)
		{
			e3.printStackTrace();
		}
		// Attached even when an exception above was only printed, so resolve can still map bare
		// parameter values.
		this.content.attach(this);
	}

	public PhotoEntity(String group, String name, TypeChecker typeChecker, byte[] value)
	{
		super(new PropertyName(group, name), typeChecker);
		setPhoto(value);
	}

	public PhotoEntity(String group, String name, TypeChecker typeChecker, String uri)
	{
		super(new PropertyName(group, name), typeChecker);
		setPhotoUri(uri);
	}

	public byte[] getPhoto() throws EncodingException, DecoderException
	{
		if (this.isInline())
		{
			return this.content.getBytes();
		}
		else
		{
			return null;
		}
	}

	public void setPhoto(byte[] value)
	{
		content.setBytes(value);
		try
		{
			// For null or unrecognised bytes, detectImageType yields an empty string, which is
			// still set as TYPE.
			this.content.setParameter("TYPE", detectImageType(value));
			this.content.setParameter("VALUE", "BINARY");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}

	public void setPhotoUri(String value)
	{
		content.setValue(value);
		try
		{
			this.content.removeParameter("TYPE");
			this.content.setParameter("VALUE", "URI");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String resolve(String type)
	{
		if ("JPEG".equalsIgnoreCase(type) || "PNG".equalsIgnoreCase(type))
		{
			return "TYPE";
		}
		if ("BINARY".equalsIgnoreCase(type) || "URI".equalsIgnoreCase(type))
		{
			return "VALUE";
		}
		return null;
	}

	public boolean isInline()
	{
		String type = this.content.getParameter("VALUE");
		if (!TextUtils.isEmpty(type))
		{
			String value = this.content.getValue();
			return !"URI".equalsIgnoreCase(type) && value != null && !(value.startsWith("http://") || value.startsWith("https://"));
		}
		else
		{
			return true;
		}
	}

	/**
	 * Return the type parameter. If this parameter is missing guess it from the image data.
	 */
	public String getType() throws EncodingException, DecoderException
	{
		String type = this.content.getParameter("TYPE");
		if (!TextUtils.isEmpty(type))
		{
			return type;
		}
		else
		{
			return detectImageType(getPhoto());
		}
	}

	/**
	 * Quick image header check.
	 */
	private static String detectImageType(byte[] data)
	{
		if (data == null)
		{
			return "";
		}

		if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
		{
			return "JPEG";
		}
		else if (data.length >= 8 && (data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47 && data[4] == 0x0D
			&& data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A)
		{
			return "PNG";
		}
		else
		{
			return "";
		}
	}

}
