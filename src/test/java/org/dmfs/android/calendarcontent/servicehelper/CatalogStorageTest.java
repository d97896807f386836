/*
 * Tests CursorUtils.createCursor, which builds a cursor from a list of ContentValues. The columns
 * come from the projection if one is given, otherwise from the first values. A null values entry
 * becomes a row of nulls, and a null list gives only an _id column. The column helper reads the
 * first column of every row and closes the cursor.
 */
package org.dmfs.android.calendarcontent.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.calendarcontent.license.CursorUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogStorageTest
{
	@Test
	public void cursorsOfContentValuesTakeTheirColumnsFromTheFirst()
	{
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues first = new ContentValues();
		first.put("title", "a");
		values.add(first);
		// A null entry still counts as a row, and it reads back as null in every column.
		values.add(null);

		// With no projection, the column names are taken from the first ContentValues only.
		Cursor cursor = CursorUtils.createCursor(null, values);
		assertEquals("[title]", java.util.Arrays.toString(cursor.getColumnNames()));
		assertEquals("[a, null]", column(cursor));
		// With no values list, the requested projection is not used; the cursor has just the _id
		// column.
		assertEquals("[_id]", java.util.Arrays.toString(CursorUtils.createCursor(new String[] { "title" }, null).getColumnNames()));
		// A projected column that no ContentValues holds reads as null.
		cursor = CursorUtils.createCursor(new String[] { "title", "url" }, values);
		cursor.moveToFirst();
		assertNull(cursor.getString(1));
	}


	/**
	 * Reads column 0 of every row from the current position onward, then closes the cursor, so the
	 * cursor cannot be used afterwards.
	 */
	private static String column(Cursor cursor)
	{
		List<String> result = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result.toString();
	}
}
