package ru.britezo.traktir.waiter.server;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.britezo.traktir.waiter.events.ServerConnectionEvent;

/**
 * Singleton (double-checked locking).
 * Start\stop check sever's status.
 */
public class ServerChecker {
	private static volatile ServerChecker mInstance;



	private String mUrl = "";
	private ScheduledExecutorService mScheduledService;
	private OkHttpClient mHttpClient = new OkHttpClient();
	/**
	 * Starts true, so callers see the server as available until the first check fails.
	 */
	private volatile boolean mServerAvailable = true;
	/**
	 * Written on the scheduler thread and read from others, hence volatile; holds wall-clock
	 * milliseconds spent on the last check.
	 */
	private volatile long mRequestDuration = 0;

	private ServerChecker() {}

	public boolean isServerAvailable() {
		return mServerAvailable;
	}

	public long getRequestDuration() {
		return mRequestDuration;
	}

	public  static ServerChecker get() {
		ServerChecker localInstance = mInstance;

		if (localInstance == null) {
			synchronized (ServerChecker.class) {
				localInstance = mInstance;
				if (localInstance == null) {
					mInstance = localInstance = new ServerChecker();
				}
			}
		}
		return localInstance;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void start() {
		if (mUrl.contains("http://")) {
			mScheduledService = Executors.newSingleThreadScheduledExecutor();
			// The first check runs immediately, and each later one starts a minute after the
			// previous one finishes, so a slow request pushes the next one back.
			mScheduledService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					checkRequest();
				}
			}, 0, 1, TimeUnit.MINUTES);
		} else {
			Log.d(getClass().getSimpleName(), "server URL not selected!");
		}
	}

	private void checkRequest() {
		Request request = new Request.Builder()
				.url(mUrl)
				.build();
		Calendar begin = Calendar.getInstance();
		try {
			// Any HTTP status counts as available; only an IOException marks the server down.
			// Closing the body releases the connection.
			mHttpClient.newCall(request).execute().body().close();
			mServerAvailable = true;
			mRequestDuration = Calendar.getInstance().getTime().getTime() - begin.getTime().getTime();
			EventBus.getDefault().post(new ServerConnectionEvent(true, mRequestDuration));
		} catch (IOException e) {
			mServerAvailable = false;
			mRequestDuration = Calendar.getInstance().getTime().getTime() - begin.getTime().getTime();
			EventBus.getDefault().post(new ServerConnectionEvent(false, mRequestDuration));
		}
	}

	/**
	 * Runs one check synchronously on the caller's thread and posts the same event.
	 */
	public void execute() {
		if (mUrl.contains("http://")) {
			checkRequest();
		}
	}

	public void stop() {
		if (mScheduledService != null) {
			// shutdown lets a check already running finish but schedules no more.
			mScheduledService.shutdown();
		}
	}
}
