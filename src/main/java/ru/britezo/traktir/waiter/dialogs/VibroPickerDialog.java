/*
 * Lets the user record a vibration pattern by touching a VibroButton during a five-second window,
 * then play it back or return it to the host. A CountDownTimer drives the progress bar, and the
 * bar's progress together with inPreview sets the state: recording while progress is above zero
 * outside preview, playback while inPreview is set, idle otherwise. Save, play, timer expiry and
 * state saving each first move the button's recording into vibroPattern when recording is under
 * way. The result reaches the parent fragment or activity through Callback.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.helpers.vibro.VibroButton;

public class VibroPickerDialog extends DialogFragment {

    private static final String SAVE_STATE_PROGRESS = "progress";
    private static final long DEFAULT_VIBRATE_TIME = 1500;
    /**
     * The same key is used for the arguments and for onSaveInstanceState, so onCreateView can read
     * the pattern from either bundle.
     */
    private static final String ARGS_VIBRO_PATTERN = "vibro_pattern";
    /**
     * Length in milliseconds of both the recording window and the playback progress, and also the
     * progress bar's maximum.
     */
    private static final int MAX_TIME = 5 * 1000;

    private VibroButton vibroButton;
    private ProgressBar progressBar;

    private long[] vibroPattern;
    private CountDownTimer progressTimer;

    /**
     * Set by a tap on play and cleared when setProgress reaches 0 or MAX_TIME; while set, timer
     * expiry does not replace the pattern with the button's recording.
     */
    private boolean inPreview;

    /**
     * The first touch opens a recording window; touches inside a running window only add to the
     * button's recording, since isRecording() is then true.
     */
    private VibroButton.VibrationListener vibrationListener = new VibroButton.VibrationListener() {
        @Override
        public void onStart(long milliseconds) {
            // A touch during playback cancels the playback timer and ends the playback, so the
            // touch opens a new recording below.
            if (inPreview) {
                stopProgressTimer();
                setProgress(0);
            }

            if (!isRecording()) {
                vibroButton.reset();
                startProgressTimer();
            }
        }

        @Override
        public void onStop(long milliseconds) {

        }
    };

    /**
     * Builds the dialog with the pattern to edit; a null or empty pattern is replaced by the
     * default.
     */
    public static VibroPickerDialog newInstance(long[] vibroPattern) {
        VibroPickerDialog dialog = new VibroPickerDialog();
        Bundle args = new Bundle();
        if (vibroPattern != null && vibroPattern.length != 0) {
            args.putLongArray(ARGS_VIBRO_PATTERN, vibroPattern);
        } else {
            // Default in Vibrator's off/on duration format: no delay, 1.5 s of vibration, then a
            // zero pause.
            args.putLongArray(ARGS_VIBRO_PATTERN, new long[]{0L, DEFAULT_VIBRATE_TIME, 0L});
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        getDialog().setTitle(R.string.settings_vibro);
        final View view = inflater.inflate(R.layout.vibro_layout, null);

        // A recreated dialog takes the pattern saved in onSaveInstanceState, a new one takes the
        // arguments.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        vibroPattern = args.getLongArray(ARGS_VIBRO_PATTERN);

        vibroButton = (VibroButton) view.findViewById(R.id.vibro_button);
        vibroButton.setVibrationListener(vibrationListener);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setMax(MAX_TIME);
        // Progress 0 hides the bar and clears inPreview, so the dialog starts idle.
        setProgress(0);

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A save during an unfinished recording keeps what was recorded so far, unless
                // getVibroPattern falls back to the old pattern.
                if (isRecording()) {
                    vibroPattern = getVibroPattern();
                }
                sendResult(Activity.RESULT_OK, vibroPattern);
            }
        });

        view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isRecording()) {
                    vibroPattern = getVibroPattern();
                }
                // inPreview is set before the timer starts so that the timer's finish leaves
                // vibroPattern alone.
                inPreview = true;
                startProgressTimer();
                startVibrate();
            }
        });

        return view;
    }

    /**
     * Replaces any running timer with a new 5000 ms one ticking every 25 ms; each tick sets
     * progress to the elapsed time, e.g. 3000 ms left gives progress 2000.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new CountDownTimer(MAX_TIME, 25) {

            public void onTick(final long millisUntilFinished) {
                setProgress(MAX_TIME - (int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // When a recording window expires the recording is stored; setProgress(0) then
                // ends both recording and preview.
                if (!inPreview) {
                    vibroPattern = getVibroPattern();
                }
                setProgress(0);
            }
        }.start();
    }

    /**
     * Waits 450 ms on the calling thread, then plays vibroPattern once; a repeat index of -1 means
     * no repetition.
     */
    private void startVibrate() {
        final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        try {
            Thread.sleep(450);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        vibrator.vibrate(vibroPattern, -1);
    }

    private void setProgress(final int progress) {
        progressBar.setProgress(progress);
        // Only values strictly between 0 and MAX_TIME count as active; reaching either end hides
        // the bar and ends preview.
        if (progress > 0 && progress < MAX_TIME) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            inPreview = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The button's list replaces the pattern only when it has more than two entries; otherwise the
     * current vibroPattern is returned unchanged.
     */
    private long[] getVibroPattern() {
        final List<Long> fromButton = vibroButton.getVibroPattern();
        final long[] result;
        if (fromButton.size() > 2) {
            result = Utils.toPrimitive(fromButton);
        } else {
            result = vibroPattern;
        }
        return result;
    }

    /**
     * Send {@code resultCode} and {@code vibroPattern} to the parent.
     *
     * @param resultCode the result code
     * @param vibroPattern results
     */
    private void sendResult(final int resultCode, final long[] vibroPattern) {
        // Results are dropped when no host implements Callback.
        final Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onSetVibro(this, resultCode, vibroPattern);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures an unfinished recording and stops the timer before saving, so the stored
        // pattern includes what was recorded so far.
        if (isRecording()) {
            vibroPattern = getVibroPattern();
        }
        stopProgressTimer();
        setProgress(0);
        outState.putLongArray(ARGS_VIBRO_PATTERN, vibroPattern);
    }

    /**
     * Recording means a window is running outside preview: progress above zero with inPreview
     * false.
     */
    private boolean isRecording() {
        return !inPreview && progressBar.getProgress() > 0;
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        vibroButton.cancel();
        super.onDismiss(dialog);
    }

    /**
     * Finds the {@code Fragment} or {@code Activity} to notify.
     *
     * @return Found {@code Object} which can be cast to {@link Callback}
     */
    protected Object getHostParent() {
        // Prefers the parent fragment over the activity; returns null when neither is present.
        Object parent = null;
        if (getParentFragment() != null) {
            parent = getParentFragment();
        } else if (getActivity() != null) {
            parent = getActivity();
        }
        return parent;
    }

    /**
     * Interface that the parent Fragment or Activity of a VibroPickerDialog must implement in
     * order to receive result callbacks.
     */
    public interface Callback {

        /**
         * Callback for when a vibro has been set.
         *
         * @param dialog     the VibroPickerDialog in which the vibro was set
         * @param resultCode the result code
         * @param vibro      long array of recorded vibro
         */
        void onSetVibro(VibroPickerDialog dialog, int resultCode, long[] vibro);


    }
}
