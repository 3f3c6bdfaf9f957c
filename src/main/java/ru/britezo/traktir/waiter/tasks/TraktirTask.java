/*
 * Runs one background job at a time through AsyncTask and shows a single modal progress dialog
 * while it runs. Everything except the request ID and result is static: the current task, finish
 * listener, dialog, its settings and a weak reference to the Context. An activity can therefore
 * detach with resetContext and reattach with setContext to get the dialog redrawn and the result
 * delivered. Subclasses work in run and store their outcome with setResultData, which
 * onPostExecute passes to the listener with the request ID.
 */
package ru.britezo.traktir.waiter.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.tasks.helpers.ProgressSettings;

public abstract class TraktirTask extends AsyncTask<Void, Void, Void> {
	private int requestID = 0;
	private static TraktirTask currentTask = null;
	private static OnTaskFinishedListener onFinishListener = null;
	private Object resultData = null;
	private static ProgressDialog pd;
	private static ProgressSettings ps;
	protected static WeakReference<Context> context = null;

	public TraktirTask(Context context) {
		setContext(context);
	}

	public interface OnTaskFinishedListener {
		public void onTaskFinished(int requestID, Object resultData);
	}

	public static boolean startNewTask(TraktirTask task, OnTaskFinishedListener onFinishedListener, int requestID) {
		boolean started = false;
		// A new task is refused while the current one is pending or running; only a FINISHED one
		// may be replaced.
		if (task != null && (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
			currentTask = task;
			currentTask.requestID = requestID;
			setOnFinishedListener(onFinishedListener);
			currentTask.execute();
			showProgressIfNeed();
			started = true;
		}

		return started;
	}

	public abstract void run();

	public static void setPs(ProgressSettings ps) {
		TraktirTask.ps = ps;
	}

	public static void setContext(Context context, OnTaskFinishedListener onFinishedListener) {
		setContext(context);
		setOnFinishedListener(onFinishedListener);
	}

	private static void setContext(Context context) {
		TraktirTask.context = new WeakReference<Context>(context);
		if (context == null) {
			destroyProgress();
		} else {
			showProgressIfNeed();
		}
	}

	public static void resetContext() {
		setOnFinishedListener(null);
		destroyProgress();
		context = null;
	}

	private static void setOnFinishedListener(OnTaskFinishedListener onFinishListener) {
		TraktirTask.onFinishListener = onFinishListener;
	}

	private static void showProgressIfNeed() {
		if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED && context != null) {
			Context ctx = context.get();
			if (ctx != null) {
				// Any dialog still showing, for example one tied to a previous Context, is
				// dismissed first, so only one is kept.
				if (pd != null && pd.isShowing()) {
					destroyProgress();
				}
				if (ps == null) {
					ps = new ProgressSettings(ctx.getString(R.string.action_is_performed), ctx.getString(R.string.please_wait));
				}
				// Indeterminate and not cancelable by the user.
				pd = ProgressDialog.show(ctx, ps.getTitle(), ps.getMessage(), true, false);
			}
		}
	}

	private static void destroyProgress() {
		if (context != null && pd != null) {
			pd.dismiss();
		}
		pd = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		// Cleared after each task, so the next one uses the default texts unless setPs is called
		// again.
		ps = null;
		// With no live Context, currentTask is not cleared and the listener is not called;
		// startNewTask still accepts a replacement because the task is FINISHED.
		if (context != null) {
			Context ctx = context.get();
			if (ctx != null) {
				destroyProgress();
				currentTask = null;
				if (TraktirTask.onFinishListener != null) {
					TraktirTask.onFinishListener.onTaskFinished(requestID, resultData);
				}
			}
		}
	}

	public void setResultData(Object resultData) {
		this.resultData = resultData;
	}
}
