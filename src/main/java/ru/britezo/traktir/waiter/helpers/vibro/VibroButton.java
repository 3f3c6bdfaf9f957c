/*
 * Records a tap rhythm as a list of millisecond intervals and gives feedback while it does. Each
 * press starts the vibrator and draws a wave bitmap under the finger, and each release or cancel
 * stops it. onTouchEvent feeds saveEventInterval, which appends the time since the previous event
 * and moves the shared eventTime mark forward. reset clears the list back to a single leading 0,
 * and getVibroPattern closes the recording before returning the list. An optional
 * VibrationListener receives the wall-clock time of each start and stop.
 */
package ru.britezo.traktir.waiter.helpers.vibro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.britezo.traktir.waiter.R;

public class VibroButton extends View {

  private Vibrator vibrator;
  private boolean isTouch;
  private List<Long> vibroPatterns;
  private Bitmap wave;
  private int offsetX, offsetY;
  private Point touchPoint;
  private VibrationListener listener;
  /**
   * Wall-clock time of the last recorded event. Every interval is measured from it, so reset and
   * saveEventInterval must both update it.
   */
  private long eventTime;

  public VibroButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public VibroButton(Context context, AttributeSet attrs) {
    super (context, attrs);
    init();
  }

  public VibroButton(Context context) {
    super (context);
    init();
  }

  public void setVibrationListener(VibrationListener listener){
    this.listener = listener;
  }

  public void cancel(){
    vibrator.cancel();
  }

  private void init(){
    vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    vibroPatterns = new ArrayList<>();
    touchPoint = new Point();
    wave = getBitmapFromRes(R.drawable.ic_blue_waves);
    // Half the bitmap size. setTouch subtracts it from the touch point so the wave is drawn
    // centered on the finger, not with its corner there.
    offsetX = wave.getWidth() / 2;
    offsetY = wave.getHeight() / 2;
    reset();
  }

  private Bitmap getBitmapFromRes(int id){
    Bitmap bitmap;
    try {
      Drawable drawable = getContext().getResources().getDrawable(id);
      bitmap = ((BitmapDrawable)drawable).getBitmap();
    } catch (OutOfMemoryError e) {
      System.gc();
      Drawable drawable = getContext().getResources().getDrawable(id);
      bitmap = ((BitmapDrawable)drawable).getBitmap();
    }
    return bitmap;
  }

  /**
   * Adds the interval since the last event through stopRecord, then returns the field itself, so
   * later touches or reset still change what the caller holds. Example: reset at 1000, press at
   * 1300, release at 1800 and a call at 2000 give [0, 300, 500, 200].
   */
  public List<Long> getVibroPattern(){
    stopRecord();
    return vibroPatterns;
  }

  public void reset(){
    vibroPatterns.clear();
    vibroPatterns.add(0l);
    eventTime = getTime();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if(isTouch){
      canvas.drawBitmap(
          wave, touchPoint.x, touchPoint.y, new Paint()
      );
    } else {
      String infoText = getResources().getString(R.string.press_here);
      Paint textPaint = new Paint();
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text0_size));
      int xPos = (canvas.getWidth() / 2);
      // Centers the text vertically. Ascent is negative, so with height 200, ascent -30 and
      // descent 8 the baseline is 100 + 11 = 111.
      int yPos = (int) (canvas.getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
      canvas.drawText(infoText, xPos, yPos, textPaint);
    }
    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    switch (event.getAction()){
      case MotionEvent.ACTION_DOWN:
        // Vibrates for up to 10 seconds; the matching ACTION_UP or ACTION_CANCEL cancels it
        // sooner.
        vibrator.vibrate(10000);
        saveEventInterval();
        if(listener != null) listener.onStart(getTime());
        // falls through to record the touch position
      case MotionEvent.ACTION_MOVE:
        touchPoint.x = (int) event.getX();
        touchPoint.y = (int) event.getY();
        setTouch(true);
        result = true;
        break;
      // A gesture taken over by a parent ends as a release does.
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        vibrator.cancel();
        saveEventInterval();
        setTouch(false);
        if(listener != null) listener.onStop(getTime());
        result = true;
        break;
    }

    return result;
  }

  private void saveEventInterval(){
    long now = getTime();
    long interval = now - eventTime;
    vibroPatterns.add(interval);
    eventTime = now;
  }

  private void stopRecord(){
    vibrator.cancel();
    setTouch(false);
    saveEventInterval();
  }

  private long getTime(){
    return Calendar.getInstance().getTimeInMillis();
  }

  private void setTouch(boolean touch){
    this.isTouch = touch;
    touchPoint.offset(-offsetX, -offsetY);
    invalidate();
  }

  public interface VibrationListener {
    public void onStart(long time);
    public void onStop(long time);
  }

}
