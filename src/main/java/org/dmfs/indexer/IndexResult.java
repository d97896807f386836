package org.dmfs.indexer;

import java.util.List;
import java.util.Map;

/**
 * The result of {@link StreamIndexer#index()}.
 */
public class IndexResult
{
	/**
	 * The {@link org.dmfs.indexer.object.IndexedObject}s in stream order.
	 */
	public final List objects;

	/**
	 * Maps each {@link org.dmfs.indexer.filter.FilterMatch} to the List of the {@link org.dmfs.indexer.object.IndexedObject}s it matched, in stream order.
	 * Each object is the byte range from its start to its end.
	 */
	public final Map ranges;


	public IndexResult(List objects, Map ranges)
	{
		this.objects = objects;
		this.ranges = ranges;
	}
}
