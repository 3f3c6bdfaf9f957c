/*
 * Refreshes server settings as a background task. When online, it loads global parameters,
 * registers the device, then fetches the brand and stores it locally, building one ToastMessage
 * that describes the outcome. The message goes to setResultData, so TraktirTask's finish listener
 * receives it as resultData. Registration info is saved to preferences only after registration
 * succeeded, whatever the brand answer turns out to be.
 */
package ru.britezo.traktir.waiter.tasks;

import android.content.Context;
import android.view.ViewGroup;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.preferences.RegistrationInfo;
import ru.britezo.traktir.waiter.server.ServerCommunication;

public class ResetDataTask extends TraktirTask {

    /**
     * Read only when registration fails, to choose between the no-internet text and the
     * check-login text.
     */
    private boolean mInternetIsNeeded = false;
    private Context mContext;
    private ViewGroup mPlaceForToasts;

    public ResetDataTask(Context context, boolean internetIsNeeded, ViewGroup placeForToasts) {
        super(context);
        mContext = context;
        mInternetIsNeeded = internetIsNeeded;
        mPlaceForToasts = placeForToasts;
    }

    @Override
    public void run() {
        ToastMessage message;

        if (AppManager.isOnline()) {
            ServerCommunication webService = new ServerCommunication();

            webService.loadGlobalParameters();
            RegistrationInfo regInfo = webService.registerDevice();
            if (!regInfo.isSuccess) {
                // A failed registration is blamed on the connection only if the caller said
                // internet is needed and it is not acceptable; otherwise the login is suspected.
                if (mInternetIsNeeded && !AppManager.isInternetAcceptable()) {
                    message = new ToastMessage(mContext.getString(R.string.message_no_internet), ToastMessage.ALERT, -1, mPlaceForToasts);
                } else {
                    message = new ToastMessage(mContext.getString(R.string.registration_failed) + "\n" + mContext.getString(R.string.check_login), ToastMessage.ALERT, -1, mPlaceForToasts);
                }
            } else {
                Brand brand = webService.getBrand(0L);

                // Answers -4 to -1 are errors, each with its own text; any other value, including
                // other negative numbers, falls to default and counts as success.
                switch (brand.answer) {
                    case -4:
                        message = new ToastMessage(mContext.getString(R.string.server_not_responding) + "\n" + mContext.getString(R.string.check_login), ToastMessage.ALERT, -1, mPlaceForToasts);
                        break;
                    case -3:
                        message = new ToastMessage(mContext.getString(R.string.server_sent_invalid_data) + "\n" + mContext.getString(R.string.check_login), ToastMessage.ALERT, -1, mPlaceForToasts);
                        break;
                    case -2:
                        message = new ToastMessage(mContext.getString(R.string.connection_failed) + "\n" + mContext.getString(R.string.restaurant_with_key_not_found), ToastMessage.ALERT, -1, mPlaceForToasts);
                        break;
                    case -1:
                        message = new ToastMessage(mContext.getString(R.string.connection_failed) + "\n" + mContext.getString(R.string.password_invalid), ToastMessage.ALERT, -1, mPlaceForToasts);
                        break;
                    default:
                        // Only this branch writes the brand into local data; the error cases leave
                        // it untouched.
                        TraktirLogic.getInstance(mContext).loadBrand(brand, true);

                        String mesStr = mContext.getString(R.string.connection_complete);

                        if (AppManager.getPrefs().isDemoMode()) {
                            mesStr += "\n " + mContext.getString(R.string.default_access_code);
                        }

                        int mesStatus;
                        // CONFIRM is used when the web service port answers. Otherwise the status
                        // is ALERT, the same as every failure path, and the host and port are added to
                        // the text.
                        if (Utils.isPortOpen(regInfo.WSHost, regInfo.WSPort)) {
                            mesStatus = ToastMessage.CONFIRM;
                        } else {
                            mesStatus = ToastMessage.ALERT;
                            mesStr += "\n" + mContext.getString(R.string.error_port_is_closed, regInfo.WSHost, regInfo.WSPort);
                        }
                        message = new ToastMessage(mesStr, mesStatus, -1, mPlaceForToasts);
                        break;
                }

                // Runs for every brand answer, the error ones included, because registration
                // itself succeeded by this point.
                AppManager.getPrefs().setRegistration(regInfo);
            }
        } else {
            // The two-argument constructor is used here, so mPlaceForToasts is not passed for this
            // message.
            message = new ToastMessage(mContext.getString(R.string.connection_not_available), ToastMessage.ALERT);
        }

        // Each path assigns message, so the listener gets a ToastMessage; if run throws first,
        // doInBackground catches it and the result stays null.
        setResultData(message);
    }
}
