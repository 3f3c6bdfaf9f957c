/*
 * Extends the support DrawerLayout. Touch interception goes straight to the superclass, and
 * setDrawerViewWithoutIntercepting only stores the given view in currentDrawerView.
 */
package ru.britezo.traktir.waiter.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class InterceptDrawerLayout extends DrawerLayout {

    private View currentDrawerView;

    public InterceptDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    public InterceptDrawerLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public InterceptDrawerLayout(Context context) {
      super(context);
    }

    @TargetApi(11)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

      return super.onInterceptTouchEvent(event);
    }

    public void setDrawerViewWithoutIntercepting (View drawerView) {
      currentDrawerView = drawerView;
    }
}
