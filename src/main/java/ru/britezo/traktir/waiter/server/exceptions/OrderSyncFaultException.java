/*
 * Checked exception for order-sync faults that carries a message and an integer error code, such
 * as one of the constants below.
 */
package ru.britezo.traktir.waiter.server.exceptions;

public class OrderSyncFaultException extends Exception {
	public static final int ERROR_CODE_UNKNOWN = -1;
	public static final int ERROR_CODE_OK = 1;
	public static final int ERROR_CODE_ORDER_CLOSED = 2;

	/**
	 * Stays ERROR_CODE_UNKNOWN when the message-only constructor is used.
	 */
	private int errorCode = ERROR_CODE_UNKNOWN;

	public OrderSyncFaultException(String detailMessage) {
		super(detailMessage);
	}

	public OrderSyncFaultException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}
}
