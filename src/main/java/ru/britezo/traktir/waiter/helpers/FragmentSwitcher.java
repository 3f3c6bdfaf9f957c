/*
 * Builds the main screen fragment for a numeric content type. Types 3, 6 and 13 read the current
 * person from AppManager, so a person must be set before those types are asked for.
 */
package ru.britezo.traktir.waiter.helpers;

import android.content.Context;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.fragments.LocationsFragment;
import ru.britezo.traktir.waiter.fragments.MessagesFragment;
import ru.britezo.traktir.waiter.fragments.OrdersFragment;
import ru.britezo.traktir.waiter.fragments.ProductsFragment;
import ru.britezo.traktir.waiter.fragments.SettingsGuiFragment;
import ru.britezo.traktir.waiter.fragments.ShippingFragment;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;

public class FragmentSwitcher {

    public static TraktirFragment getFragment(int contentType, Context fContext) {

        TraktirFragment fragment;
        // Only codes 1, 2, 3, 6, 8 and 13 have their own branch. Any other value, for example 0 or
        // 4, falls to the default and gets the same messages fragment as code 1.
        switch (contentType) {
            case 1:
                fragment = MessagesFragment.newInstance();
                break;
            case 2:
                fragment = LocationsFragment.newInstance(fContext, 1, null, true);
                break;
            case 3:
                // The orders (3) and shipping (13) fragments are keyed by the current person's
                // pinHash. Products (6) gets the person's menuType and the saved products view
                // mode from the prefs.
                fragment = OrdersFragment.newInstance(0L, AppManager.getPerson().pinHash);
                break;
            case 6:
                fragment = ProductsFragment.newInstance(1, true, true, false, AppManager.getPerson().menuType, AppManager.getPrefs().getProductsViewMode(), 0L);
                break;
            case 8:
                fragment = SettingsGuiFragment.newInstance();
                break;
            case 13:
                fragment = ShippingFragment.newInstance(AppManager.getPerson().pinHash);
                break;
            default:
                fragment = MessagesFragment.newInstance();
                break;
        }
        return fragment;
    }

}
