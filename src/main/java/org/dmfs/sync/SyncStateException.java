package org.dmfs.sync;

/**
 * Thrown when the stored sync state can not be used.
 */
public class SyncStateException extends SyncException
{
}
