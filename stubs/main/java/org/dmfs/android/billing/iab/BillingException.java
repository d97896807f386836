/*
 * Stand-in for the exception of the in-app billing helper of the Google Play store (see BillingHelper).
 */
package org.dmfs.android.billing.iab;

/**
 * Thrown when the inventory can't be loaded.
 */
public class BillingException extends Exception
{
}
