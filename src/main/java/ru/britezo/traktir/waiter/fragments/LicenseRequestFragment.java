package ru.britezo.traktir.waiter.fragments;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;

/**
 * Licence request screen (demo mode drawer): shows what a licence request needs from this device,
 * its id and its name, the same values the app sends the server as device_hash and device_name.
 */
@EFragment(R.layout.fragment_license_request)
public class LicenseRequestFragment extends TraktirFragment {

    @ViewById(R.id.licence_device_hash)
    protected TextView mDeviceHash;
    @ViewById(R.id.licence_device_name)
    protected TextView mDeviceName;

    /*
     * static factory
     */
    public static LicenseRequestFragment newInstance() {
        return LicenseRequestFragment_.builder()
                .mContentTypeArg(CONTENT_TYPE_LICENCE)
                .mTitleArg(R.string.licence)
                .mIconArg(R.drawable.ic_licence)
                .build();
    }

    @AfterViews
    protected void initViews() {
        mDeviceHash.setText(AppManager.getDeviceId_2());
        mDeviceName.setText(AppManager.getDeviceName());
    }
}
