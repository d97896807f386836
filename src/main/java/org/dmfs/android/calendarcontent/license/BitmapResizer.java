package org.dmfs.android.calendarcontent.license;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * A class for resizing images, and serializing them to PNG.
 */
public final class BitmapResizer
{
	private static final String TAG = BitmapResizer.class.getCanonicalName();

	private final byte[] originalData;
	private final Bitmap bitmap;

	private int offsetX = 0;
	private int offsetY = 0;
	private int width;
	private int height;

	private float scale = 1;

	public final int originalWidth;
	public final int originalHeight;


	/**
	 * Initialize the resizer with the given data.
	 * 
	 * @param data
	 *            A byte array containing a JPEG, PNG or another Bitmap format supported by the Android SDK.
	 */
	public BitmapResizer(byte[] data)
	{
		originalData = data;

		// Decoding happens up front, so data that cannot be decoded fails here instead of on
		// output.
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}

		// initialize dimensions
		originalWidth = width = bitmap.getWidth();
		originalHeight = height = bitmap.getHeight();
	}


	/**
	 * Reduces the size to the given maximum.
	 */
	public void resize(int maxWidth, int maxHeight)
	{
		// Only shrinks. An image already inside the bounds keeps scale 1.
		if (width > maxWidth || height > maxHeight)
		{
			// One factor keeps the aspect ratio. For example, 2000x1000 into 500x500 gives
			// min(0.25, 0.5) = 0.25, which is 500x250.
			scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		}
	}


	/**
	 * Returns the bitmap as a PNG.
	 */
	public byte[] toPngBytes()
	{
		Bitmap target;
		if (scale < 1)
		{
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			target = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height, m, true);
		}
		else if (width < originalWidth || height < originalHeight)
		{
			target = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
		}
		else
		{
			// An unchanged image returns the caller's original bytes as they are, which need not
			// be PNG.
			return originalData;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		target.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
