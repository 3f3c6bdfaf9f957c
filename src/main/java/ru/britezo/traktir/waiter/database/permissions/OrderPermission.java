/*
 * Declares three int constants, 0 to 2, used as order permission levels.
 */
package ru.britezo.traktir.waiter.database.permissions;

public abstract class OrderPermission {
	public static final int NO = 0;
	public static final int OWN = 1;
	public static final int ALL = 2;
}
