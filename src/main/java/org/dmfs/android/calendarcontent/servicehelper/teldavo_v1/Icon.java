/*
 * Immutable pair of an icon's URL and ETag, both fixed at construction.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

/**
 * The icon of an item.
 *
 */
public class Icon
{

    public final String url;
    public final String etag;


    public Icon(String url, String etag)
    {
        this.url = url;
        this.etag = etag;
    }
}
