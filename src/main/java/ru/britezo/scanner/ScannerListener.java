/*
 * Callback interface that receives a decoded barcode as a string.
 */
package ru.britezo.scanner;

public interface ScannerListener {
    void onDecode(String barcode);
}
