/*
 * Builds an in-memory MatrixCursor from a list of ContentValues, one row per list entry. Columns
 * are either given by the caller or taken from the keys of the first entry.
 */
package org.dmfs.android.calendarcontent.license;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CursorUtils
{
	/**
	 * Column set of the empty cursor returned for null or empty input.
	 */
	private final static String[] idColumns = new String[] { "_id" };


	/**
	 * Creates a {@link MatrixCursor} from a list of {@link ContentValues}. If no column names are given, the keys of the first {@link ContentValues} are used.
	 */
	public final static MatrixCursor createCursor(String[] fieldNames, List<ContentValues> values)
	{
		if (values == null || values.size() == 0)
		{
			return new MatrixCursor(idColumns);
		}

		if (fieldNames == null)
		{
			ContentValues first = values.get(0);
			// ContentValues.keySet() exists only from API 11, so older versions collect the keys
			// from valueSet().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				Set<Map.Entry<String, Object>> set = first.valueSet();
				String[] names = new String[set.size()];
				int i = 0;
				for (Map.Entry<String, Object> entry : set)
				{
					names[i++] = entry.getKey();
				}
				fieldNames = names;
			}
			else
			{
				Set<String> keys = first.keySet();
				fieldNames = keys.toArray(new String[keys.size()]);
			}
		}

		MatrixCursor cursor = new MatrixCursor(fieldNames);

		for (ContentValues value : values)
		{
			MatrixCursor.RowBuilder row = cursor.newRow();
			// A null entry still adds a row, and all of its columns stay null.
			if (value != null)
			{
				for (String key : fieldNames)
				{
					// A key missing from an entry adds null; keys that are not in fieldNames are
					// dropped.
					row.add(value.get(key));
				}
			}
		}
		return cursor;
	}
}
