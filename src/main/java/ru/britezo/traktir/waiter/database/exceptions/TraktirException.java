/*
 * Checked exception that carries a message plus an int reason code and an optional info string,
 * both set after construction.
 */
package ru.britezo.traktir.waiter.database.exceptions;

public class TraktirException extends Exception {

    /**
     * REASON_NO_PERMISSION is 0, the same value reason holds when setReason is never called, so an
     * unset reason reads as this case.
     */
    public static final int REASON_NO_PERMISSION = 0;
    public static final int REASON_ORDER_CANT_EDITED = 1;
    public static final int REASON_ORDER_SET_TO_ANOTHER_WAITER = 2;
    public static final int REASON_ORDER_NOT_FOUND = 4;
    public static final int REASON_NO_PERMISSION_ADD_ORDER_ITEMS = 8;
    public static final int REASON_PRODUCT_NOT_FOUND = 16;
    public static final int REASON_PRODUCT_ON_STOP_LIST = 32;
    public static final int REASON_NO_PERMISSION_DELETE_ORDER_ITEM = 64;


    private int reason;

    public TraktirException(String message) {
        super(message);
    }

    public void setReason(int reason)
    {
        this.reason = reason;
    }

    public int getReason()
    {
        return reason;
    }

    /**
     * info stays null until setInfo is called.
     */
    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
