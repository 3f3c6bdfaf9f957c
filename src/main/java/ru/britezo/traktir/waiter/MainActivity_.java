package ru.britezo.traktir.waiter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.preferences.WaiterGuiPrefs_;

/**
 * Activity subclass that builds the GUI preferences before MainActivity.onCreate runs. MainActivity
 * sets its own layout; EXTRA_START_CONTENT is MainActivity's and is read in its onNewIntent.
 */
public final class MainActivity_
        extends MainActivity
        implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The preferences file depends on the context class: this activity reads
     * "MainActivity__WaiterGuiPrefs".
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new WaiterGuiPrefs_(this);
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

}
