/*
 * Reads an NFC tag id from an intent and looks it up as an NFC marker. It then tells the activity
 * whether the tag belongs to a table location, a person, or nothing known. If the activity does
 * not implement Callbacks, the intent is ignored.
 */
package ru.britezo.traktir.waiter.helpers;

import android.app.Activity;
import android.content.Intent;

import ru.britezo.nfc.NFCBinder;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Entity;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.helpers.Markers;

public class NfcProcessor {

    public static interface Callbacks {
        void onNfcTableFound(Location location);
        void onNfcWaiterFound(Person person);
        void onNfcUnknownFound(String tagId);
    }

    public static void process(Activity mainActivity, Intent nfcIntent) {
        if (mainActivity instanceof Callbacks) {
            final Callbacks callbacks = (Callbacks)mainActivity;
            String nfcTagId = NFCBinder.getDecTagId(nfcIntent, true);
            Entity tableOrWaiter = TraktirLogic.getInstance(mainActivity).getEntityByMarker(nfcTagId, Markers.TYPE_NFC);
            if (tableOrWaiter != null) {
                // An entity from any other table produces no callback at all, not even
                // onNfcUnknownFound.
                switch (tableOrWaiter.getTableName()) {
                    case Location.TABLE:
                        callbacks.onNfcTableFound((Location)tableOrWaiter);
                        break;
                    case Person.TABLE:
                        callbacks.onNfcWaiterFound((Person)tableOrWaiter);
                        break;
                }
            } else {
                // A tag that matches no marker hands back its raw id string.
                callbacks.onNfcUnknownFound(nfcTagId);
            }
        }
    }
}
