/*
 * Int result codes for server replies: 0 means success, and each failure has its own negative
 * value.
 */
package ru.britezo.traktir.waiter.database.helpers;

/**
 * Класс с константами для ответов сервера
 */
public class ServerAnswers {
    public final static int OK = 0;
    public final static int INVALID_PASSWORD = -1;
    public final static int INVALID_KEY = -2;
    public final static int INVALID_DATA = -3;
    public final static int NOT_RESPONDING = -4;
}
