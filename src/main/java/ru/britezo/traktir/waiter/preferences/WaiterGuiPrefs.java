/*
 * Declares four GUI settings and their defaults for the AndroidAnnotations SharedPref support;
 * WaiterGuiPrefs_ reads each one under its method name with the same default.
 */
package ru.britezo.traktir.waiter.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Настройки GUI
 *
 */
@SharedPref
public interface WaiterGuiPrefs {
	@DefaultInt(0)
	int tablesViewMode();
	
	@DefaultBoolean(true)
	boolean settingsFromSecondScreen();
	
	@DefaultBoolean(true)
	boolean showTourAtLogin();
	
	@DefaultBoolean(true)
	boolean showFirstLaunchMessage();
}
