/*
 * String codes for the kinds of marker a table can carry: NFC, QR and iBeacon.
 */
package ru.britezo.traktir.waiter.database.helpers;

/**
 * Содержит типы маркера стола
 */
public class Markers {
    public static final String TYPE_NFC = "NFC";
    public static final String TYPE_QRC = "QR";
    public static final String TYPE_IBEACON = "iB";
}
