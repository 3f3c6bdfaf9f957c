/*
 * Gives typed access to four GUI settings in a private SharedPreferences file. Each method returns
 * a field bound to a key and its default. edit() returns an editor whose methods return write
 * fields that chain back to the editor. The key strings and defaults match WaiterGuiPrefs.
 */
package ru.britezo.traktir.waiter.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

@SuppressWarnings("all")
public final class WaiterGuiPrefs_
    extends SharedPreferencesHelper
{


    public WaiterGuiPrefs_(Context context) {
        // The file name depends on the runtime class of the Context, so passing an Activity and
        // the Application gives two separate files; for example, class ru.app.MainApp in package
        // ru.app gives "MainApp_WaiterGuiPrefs".
        super(context.getSharedPreferences(getLocalClassName(context)+"_WaiterGuiPrefs", Context.MODE_PRIVATE));
    }

    public WaiterGuiPrefsEditor_ edit() {
        return new WaiterGuiPrefsEditor_(getSharedPreferences());
    }

    /**
     * Strips the package prefix only when a dot follows it: package "ru.app" leaves "ru.apple.X"
     * unchanged, and a class outside the package keeps its full name.
     */
    private static String getLocalClassName(Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        if (className.startsWith(packageName) && (className.length() > packageLen) && (className.charAt(packageLen) == '.')) {
            className = className.substring((packageLen + 1));
        }
        return className;
    }

    public IntPrefField tablesViewMode() {
        return intField("tablesViewMode", 0);
    }

    public BooleanPrefField settingsFromSecondScreen() {
        return booleanField("settingsFromSecondScreen", true);
    }

    public BooleanPrefField showTourAtLogin() {
        return booleanField("showTourAtLogin", true);
    }

    public BooleanPrefField showFirstLaunchMessage() {
        return booleanField("showFirstLaunchMessage", true);
    }

    /**
     * Its constructor is package-private; edit() passes it the helper's SharedPreferences.
     */
    public final static class WaiterGuiPrefsEditor_
        extends EditorHelper<WaiterGuiPrefsEditor_>
    {


        WaiterGuiPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public IntPrefEditorField<WaiterGuiPrefsEditor_> tablesViewMode() {
            return intField("tablesViewMode");
        }

        public BooleanPrefEditorField<WaiterGuiPrefsEditor_> settingsFromSecondScreen() {
            return booleanField("settingsFromSecondScreen");
        }

        public BooleanPrefEditorField<WaiterGuiPrefsEditor_> showTourAtLogin() {
            return booleanField("showTourAtLogin");
        }

        public BooleanPrefEditorField<WaiterGuiPrefsEditor_> showFirstLaunchMessage() {
            return booleanField("showFirstLaunchMessage");
        }

    }

}
