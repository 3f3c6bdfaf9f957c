/*
 * Int codes naming each event written to the order-sending log; values run 1 to 9, then 11.
 */
package ru.britezo.traktir.waiter.database.helpers;

/**
 * Типы событий кнопки отправки
 **/
public @interface OrderSendEventType {
    int START_BUTTON = 1;
    int BUILD = 2;
    int PRE_SEND = 3;
    int NO_ANSWER = 4;
    int ANSWER = 5;
    int PARSE_SUCCESS = 6;
    int PARSE_ERROR = 7;
    int ORDER_DATA_ERROR = 8;
    int ORDER_SUCCESS = 9;
    int START_NFC = 11;
}
