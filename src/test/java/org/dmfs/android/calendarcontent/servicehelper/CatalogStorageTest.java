package org.dmfs.android.calendarcontent.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.calendarcontent.license.CursorUtils;
import org.dmfs.android.calendarcontent.provider.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogStorageTest
{
	@Test
	public void pagesShrinkToTheirNewSectionsAndLinks()
	{
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(1, AbstractServiceHelper.insertIcon(db, "http://icons/1.png", null));
		assertEquals(1, AbstractServiceHelper.insertIcon(db, "http://icons/1.png", "e"));
		for (int item = 1; item <= 4; ++item)
		{
			ContentValues values = new ContentValues();
			values.put("_id", item);
			values.put("title", "item " + item);
			values.put("locale", "en");
			values.put("type", item == 1 ? "page" : "calendar");
			AbstractServiceHelper.insertOrUpdate(db, "content_items", values, new String[] { "_id" });
		}
		long first = AbstractServiceHelper.insertSection(db, 1, 0, "First", null);
		long second = AbstractServiceHelper.insertSection(db, 1, 1, "Second", "d");
		for (int position = 0; position < 3; ++position)
		{
			AbstractServiceHelper.insertLink(db, first, position, 2 + position);
		}
		AbstractServiceHelper.insertLink(db, second, 0, 2);

		// a second sync with fewer sections and items keeps the section ids and drops the rest
		assertEquals(first, AbstractServiceHelper.insertSection(db, 1, 0, "First again", null));
		AbstractServiceHelper.insertLink(db, first, 0, 4);
		AbstractServiceHelper.updateSectionItems(db, first, 2);
		AbstractServiceHelper.updatePageSections(db, 1, 1);

		assertEquals("[First again]", column(db.query("sections", new String[] { "title" }, "parent_item=1", null, null, null, null)));
		assertEquals("[item 4, item 3]", column(db.query("subitem_view", new String[] { "title" }, "section_id=" + first, null, null, null, "position")));
		assertEquals("[]", column(db.query("subitem", new String[] { "_id" }, "section_id=" + second, null, null, null, null)));
	}


	@Test
	public void cursorsOfContentValuesTakeTheirColumnsFromTheFirst()
	{
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues first = new ContentValues();
		first.put("title", "a");
		values.add(first);
		values.add(null);

		Cursor cursor = CursorUtils.createCursor(null, values);
		assertEquals("[title]", java.util.Arrays.toString(cursor.getColumnNames()));
		assertEquals("[a, null]", column(cursor));
		assertEquals("[_id]", java.util.Arrays.toString(CursorUtils.createCursor(new String[] { "title" }, null).getColumnNames()));
		cursor = CursorUtils.createCursor(new String[] { "title", "url" }, values);
		cursor.moveToFirst();
		assertNull(cursor.getString(1));
	}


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
