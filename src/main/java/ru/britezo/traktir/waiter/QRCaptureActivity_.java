/*
 * Builds a QRCaptureActivity from its launch intent: the four extras are copied into the parent's
 * fields before super.onCreate runs, and the layout is set after it. Setting the layout goes
 * through the overridden setContentView, which fires this instance's notifier; onViewChanged then
 * binds barcodeView and descriptionTextView and calls init(), so init() sees both the extras and
 * the views. A later setIntent copies the extras again but does not rerun init().
 */
package ru.britezo.traktir.waiter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Activity subclass that reads the title and description extras, sets activity_qr_capture, looks
 * up the scanner and the description, then runs init().
 */
public final class QRCaptureActivity_
        extends QRCaptureActivity
        implements HasViews, OnViewChangedListener {

    public static final String DESCRIPTION_EXTRA = "description";
    public static final String DESCRIPTION_RES_EXTRA = "descriptionRes";
    public static final String TITLE_EXTRA = "title";
    public static final String TITLE_RES_EXTRA = "titleRes";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only while init_ runs, so the static registration there lands
        // on it; the notifier that was current before is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate, so the parent's onCreate finishes before the views are bound
        // and init() is called.
        setContentView(R.layout.activity_qr_capture);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * The SDK's findViewById is generic; this plain override is what HasViews declares.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // onViewChanged is registered on this notifier, so each setContentView variant rebinds
        // both views and calls init() again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        barcodeView = (CompoundBarcodeView) hasViews.findViewById(R.id.barcode_scanner);
        descriptionTextView = (TextView) hasViews.findViewById(R.id.description);
        init();
    }

    /**
     * An absent extra leaves its field at the default (null or 0).
     */
    private void injectExtras_() {
        // With no extras at all every field keeps its value; a key that is present overwrites its
        // field, even when the string stored under it is null.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(DESCRIPTION_EXTRA)) {
                description = extras_.getString(DESCRIPTION_EXTRA);
            }
            if (extras_.containsKey(DESCRIPTION_RES_EXTRA)) {
                descriptionRes = extras_.getInt(DESCRIPTION_RES_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
            if (extras_.containsKey(TITLE_RES_EXTRA)) {
                titleRes = extras_.getInt(TITLE_RES_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only keys the new intent carries replace fields; values taken from the earlier intent
        // stay for the rest.
        injectExtras_();
    }

}
