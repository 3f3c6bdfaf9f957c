/*
 * Base activity that keeps the action bar's up arrow or drawer indicator in step with whether back
 * navigation is possible. It recomputes this on create, on resume and on every back stack change.
 * Up presses go through onBackPressed, so subclasses handle both in one place. It also shows
 * Crouton messages styled by type, and skips a message equal to the one on screen until that one
 * is removed.
 */
package ru.britezo.traktir.waiter;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.britezo.traktir.waiter.fragments.TraktirDrawerFragment;
import ru.britezo.traktir.waiter.helpers.ToastMessage;

public abstract class TraktirActivity extends ActionBarActivity
		implements FragmentManager.OnBackStackChangedListener {

	/**
	 * When true in the launching intent, the up arrow shows even with an empty back stack and no
	 * declared parent.
	 */
	public static String EXTRA_HAS_PARENT = "extra_has_parent";

	private boolean hasParentActivity = false;
	private TraktirDrawerFragment navigationDrawer;

	public static final int LOCATIONS_FRAGMENT = 2;

	private String toastMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity for back stack changes so updateHomeUpButton runs after every
		// push and pop.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		hasParentActivity = getIntent().getBooleanExtra(EXTRA_HAS_PARENT, false);
		updateHomeUpButton();
	}

	protected TraktirDrawerFragment getNavigationDrawer() {
		return navigationDrawer;
	}

	protected void setNavigationDrawer(TraktirDrawerFragment drawer) {
		navigationDrawer = drawer;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateHomeUpButton();
	}

	@Override
	public void onBackStackChanged() {
		updateHomeUpButton();
	}

	protected void setDrawerIndicatorEnabled(boolean enabled) {
		if (navigationDrawer != null && navigationDrawer.getDrawerToggle() != null) {
			navigationDrawer.getDrawerToggle().setDrawerIndicatorEnabled(enabled);
		}
	}

	protected void updateHomeUpButton() {
		// Back is possible with any back stack entry, the EXTRA_HAS_PARENT flag, a parent declared
		// for NavUtils, or a subclass overriding hasBackStack to return true.
		boolean canGoBack = (getSupportFragmentManager().getBackStackEntryCount() > 0 ||
									 hasParentActivity ||
									 NavUtils.getParentActivityName(this) != null ||
									 hasBackStack());
		// down image on ActionBar | back arrow on ActionBar
		if (navigationDrawer != null && navigationDrawer.getDrawerToggle() != null) {
			// With a drawer toggle the indicator is turned off so the toggle shows the up arrow;
			// without one the support action bar's up flag is set directly.
			navigationDrawer.getDrawerToggle().setDrawerIndicatorEnabled(!canGoBack);
		}
		else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
		}
	}

	protected boolean hasBackStack() {
		return false;
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves exactly like back, so fragment steps pop before the activity closes.
		onBackPressed();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Drops this activity's queued and shown croutons before it is destroyed.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void toggleFullscreen(boolean fullscreen) {
		// Older platforms use the window fullscreen flag; Jelly Bean and later use system UI
		// visibility flags on the decor view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (fullscreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		}
		else
		{
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	public void showToast(ToastMessage message) {
		// A null message is ignored.
		if (message != null) {
			int color;
			int defaultDuration;
			switch (message.getType()) {
				// CONFIRM and ALERT get their own colour and default duration; any other type uses the
				// info style.
				case ToastMessage.CONFIRM:
					color = getResources().getColor(R.color.crouton_confirm);
					defaultDuration = 1750;
					break;
				case ToastMessage.ALERT:
					color = getResources().getColor(R.color.crouton_alert);
					defaultDuration = 2100;
					break;
				default:
					color = getResources().getColor(R.color.crouton_info);
					defaultDuration = 1600;
					break;
			}

			Style style = new Style.Builder()
								  .setBackgroundColorValue(color)
								  .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
								  .build();

			// A duration of 0 means the type default, for example 1750 ms for CONFIRM.
			int duration = message.getDuration() != 0 ? message.getDuration() : defaultDuration;
			showToast(message.getMessage(), style, duration, message.getView());
		}
	}

	private void showToast(String message, Style style, int duration, ViewGroup view) {
		// Empty text is skipped, and so is text equal, ignoring case, to the message last shown.
		// Example: "saved" is ignored while "Saved" is on screen, until onRemoved clears the
		// record.
		if (!TextUtils.isEmpty(message) && !toastMessage.equalsIgnoreCase(message)) {
			toastMessage = message;
			Crouton crouton;
			// With a view the crouton is placed in that group; otherwise it uses the activity's
			// default placement.
			if (view != null) {
				crouton = Crouton.makeText(this, toastMessage, style, view);
			} else {
				crouton = Crouton.makeText(this, toastMessage, style);
			}

			// An infinite crouton would never hide by itself, so a tap hides it.
			if (duration == Configuration.DURATION_INFINITE) {
				final Crouton finalCrouton = crouton;
				crouton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Crouton.hide(finalCrouton);
					}
				});
			}

			crouton.setLifecycleCallback(croutonLifecycleListener);

			Configuration conf = new Configuration.Builder()
								  .setDuration(duration)
								  .build();
			crouton.setConfiguration(conf);
			crouton.show();
		}
	}

	private LifecycleCallback croutonLifecycleListener = new LifecycleCallback() {
		@Override
		public void onDisplayed() {}

		@Override
		public void onRemoved() {
			// Clears the duplicate check so the same text can be shown again.
			toastMessage = "";
		}
	};
}
