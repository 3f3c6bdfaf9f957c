/*
 * Source-only int annotation marking the allowed transfer modes: disabled, automatic or manual
 * send.
 */
package ru.britezo.traktir.waiter.preferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TransferItemsPref {
	int DISABLED = 0;
	int AUTO_SEND = 1;
	int MANUAL_SEND = 2;
}
