package ru.britezo.traktir.waiter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.preferences.PrefManager;

/**
 *
 * AppManager класс - расширение для приложения.
 * Расширяет стандартный класс Application и хранит в себе методы доступные в любой части приложения.
 * Используется для хранения глобальной переменной контекста.
 * Также получает некоторые данные устройства, например ID устройства.
 *
 */

public class AppManager extends Application {

    public static final String LOG_TAG = "Traktir_Waiter";

    public static final int MESSAGES_LOAD_PORTION = 30;

    private static String packageName;

    private static Context context;

    /*-------------------------------------------------------------------------------
     *  Константы
     *-------------------------------------------------------------------------------*/

    public static final int NOTIFICATION_NEW_MESSAGE = 1001;
    /**
     * Values are in milliseconds, for example 10000 is 10 s.
     */
    public static final long POLLING_CHECK_WS_CONNECTION = 10000;           /* Интервал заданий для проверки состояния веб сокет соединения */
    public static final long POLLING_CHECK_BLOCK_APPS = 2000;               /* Интервал заданий для блокировки стороннего приложения */
    public static final long POLLING_SERVER_DEVICE_REGISTRATION = 2000;     /* Интервал DEVICE_REGISTRATION для переподключения к серверу */
    public static final long POLLING_SYNC_MESSAGES = 5000;                  /* Интервал обновления сообщений */
    public static final long POLLING_SYNC_FAVORITES = 5000;                 /* Интервал обновления раздела "Избранное" */
    /**
     * 86400000 ms = 24 h.
     */
    public static final long POLLING_USER_SESSION = 86400000;               /* Интервал обновления сессии (раз в сутки) */
    public static final long POLLING_SERVER = 30000;                        /* Интервал стандартного пинга сервера  */
    public static final long POLLING_SYNC_BACKGROUND = 60000;               /* Интервал фоновой обработки операций обновления данных */

    private static Person person = new Person();
    private static PrefManager preferences = null;

    /**
     * Holds the string "null", not a null reference, when no id could be read.
     */
    private static String deviceId = "null";
    private static boolean isAppActive = false;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any other setup, so the AsyncTask class is first loaded here on the main
        // thread.
        initialize();

        // context must be assigned before the calls below, because initDeviceId and the other
        // static helpers read it.
        context = this;
        preferences = new PrefManager(context);
        packageName = getApplicationContext().getPackageName();

        initDeviceId();
        BroadcastManager.init(context);
        TraktirLogic.getInstance(this);
        // --------------------------------------------------------------------------------------------------------------------------------------------
        // Конфигурация Universal Image Loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheExtraOptions(480, 320, null)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        // --------------------------------------------------------------------------------------------------------------------------------------------
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private static void initDeviceId() {
        try {
            // If this throws or reads no id, deviceId is set back to the string "null".
            deviceId = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            deviceId = "null";
        }
    }

    /**
     * Получить ANDROID_ID устройства
     */
    public static String getDeviceId_2() {
        return deviceId;
    }


    /**
     * Запускает пустую фоновую задачу
     */
    private void initialize() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

        }.execute();
    }

    /**
     * Возвращает форматированную строку Float значения
     *
     * @param dig Float значение
     */
    public static String floatFormatting(float dig, String... format) {
        // Only exactly one extra argument is used as the format, otherwise "%s" is used. Whole
        // values ignore it: 3.0f gives "3". 2.5f gives "2.5" by default and "2.50" with "%.2f".
        // Locale.US keeps the decimal point.
        String curFormat = "%s";

        // Если передан дополнительный параметр с форматом
        if (format.length == 1)
            curFormat = format[0];

        // Вернуть в зависимости от формата - целые, либо дробные числа
        return dig == (int) dig ? String.format("%d", (int) dig) : String.format(Locale.US, curFormat, dig);
    }

    /**
     * Получить объект с настройками приложения
     */
    public static PrefManager getPrefs() {
        return preferences;
    }

    /**
     * Проверка доступности сети
     * Если Wi-Fi или мобильная сеть подключены, то возвращается 'true'
     * Иначе возвращается вернется 'false'
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Если установлено активное подключение к интернет, то возвращается 'true'
     * Иначе возвращается вернется 'false'
     */
    public static boolean isInternetAcceptable() {
        // This is a blocking network call, so it must not run on the main thread. Any response
        // counts as online, whatever its status. Only an IOException, such as no connection within
        // 2 s, returns false.
        Request request = new Request.Builder().url("http://google.com").build();

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(2, TimeUnit.SECONDS);
        try {
            httpClient.newCall(request).execute().body().close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getUID() {
        // Joins "wa", the hash of the device id, the current millis and a random 0..999 with no
        // separator. A negative hash adds a '-'.
        return "wa" + getDeviceId_2().hashCode() + System.currentTimeMillis() + (new Random()).nextInt(1000);
    }


    public static boolean isAppActive() {
        return isAppActive;
    }

    public static void setAppActive(boolean appActive) {
        isAppActive = appActive;
    }

    public static String getOS() {
        return "android" + "_" + Build.VERSION.SDK_INT; // Версия операционной системы (например android_17)
    }

    public static String getDeviceName() {
        return Build.BRAND + " " + Build.MODEL; // Название устройства, полученное из BRAND и MODEL
    }

    public static Person getPerson() {
        return person;
    }

    public static void setPerson(Person person) {
        // A null argument is replaced by an empty Person, so getPerson never returns null.
        AppManager.person = person == null ? new Person() : person;
    }

    /**
     * Получить текущее время/дату в формате UNIX Time
     */
    public static long getCurrentTime() {
        // Milliseconds are truncated to whole seconds, for example 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Метод для опредения активности телефонного звонка
     * В случае, если телефонный звонок активен - метод возвращает 'true'
     */
    public static boolean isCallActive() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts. Ringing and other modes return false.
        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            return true;
        }
        return false;
    }

    /**
     * Добавить уведомление в панель статус бара
     *
     * @param id           Уникальный идентификатор нотификации
     * @param notification Уведомление для панели статус бара
     */
    public static void notificationAdd(int id, Notification notification) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification. notificationCancel removes
        // it by the same id.
        mNotifyMgr.notify(id, notification);
    }

    /**
     * Удалить уведомление с панели статус бара
     *
     * @param id Уникальный идентификатор нотификации
     */
    public static void notificationCancel(int id) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
    }

    // Проверка на установку данного приложения как лаунчера по умолчанию
    public static boolean isDefaultLauncher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        List<ComponentName> activities = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Fills activities with the HOME preferred activities for this package only. An empty list
        // means false.
        packageManager.getPreferredActivities(filters, activities, packageName);

        boolean isDefault = false;
        for (ComponentName activity : activities) {
            if (packageName.equals(activity.getPackageName())) {
                isDefault = true;
                break;
            }
        }
        return isDefault;
    }

    /* Метод проверки доступности внешнего хранилища */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Запуск установки APK пакета
     */
    public static void installPackage(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasVibrator() {

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrator.hasVibrator exists from API 11. Below that, getting the service is the only
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return vibrator != null;
        } else {
            return vibrator.hasVibrator();
        }
    }
}
