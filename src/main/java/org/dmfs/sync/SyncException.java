package org.dmfs.sync;

/**
 * Thrown when a sync fails.
 */
public class SyncException extends Exception
{
}
