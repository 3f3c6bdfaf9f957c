package ru.britezo.scanner;

/**
 * Barcode captures terminator
 * <ul>
 * <li>CRLF is control char. '\n'
 * <li>HOR_TAB is control char. '\t'
 * <li>SPACE is symbol. ' '
 * <li>NONE is empty char. ""
 * </ul>
 */
public @interface Terminator {
    /**
     * Line feed.
     */
    String CRLF = "\n"; // Line Feed
    /**
     * Horizontal tabulation
     */
    String HOR_TAB = "\t"; // Horizontal tabulation
    /**
     * Space symbol
     */
    String SPACE = " ";

    /**
     * Empty. No char
     */
    String NONE = ""; // No char
}
