/*
 * A ProgressBar that advances its progress over time using a CountDownTimer ticking every 10 ms,
 * then notifies a listener when the run ends. The timer length becomes the bar's max.
 * startCountDown either fills the bar toward that max or, in count-down mode, drains it toward
 * zero.
 */
package my.com.elnefen.SSMobileUIComponent.widget.progressBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.baiduri.tap2pay.R;

public class TimerProgressBar extends ProgressBar {

    public TimerFinishListener timerProgressBarEvent;

    public CountDownTimer countDownTimer;
    public int timer;
    public boolean countDownMode;

    public TimerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        applyTimerToMax();
    }

    public interface TimerFinishListener {
        void onFinish2();
    }

    public synchronized void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public final void applyTimerToMax() {
        this.setMax(timer);
    }

    public int getTimer() {
        return timer;
    }

    public void setCountDownMode(boolean countDownMode) {
        this.countDownMode = countDownMode;
    }

    /**
     * Changes only the field; the bar's max stays at whatever applyTimerToMax last set.
     */
    public void setTimer(int timer) {
        this.timer = timer;
    }

    public void setTimerProgressBarEvent(TimerFinishListener timerProgressBarEvent) {
        this.timerProgressBarEvent = timerProgressBarEvent;
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        // With no attributes, timer stays 0 and countDownMode stays false, so the constructor sets
        // a max of 0.
        if (attrs == null) {
            return;
        }

        TypedArray eTypeArray = context.obtainStyledAttributes(attrs, R.styleable.TimerProgressBar);

        timer = eTypeArray.getInteger(R.styleable.TimerProgressBar_timer, 30000);
        countDownMode = eTypeArray.getBoolean(R.styleable.TimerProgressBar_countDownMode, false);

        eTypeArray.recycle();
    }

    public synchronized boolean startCountDown(final int progress) {
        if (progress > this.timer) {
            return false;
        }
        // The run time is the distance left to travel. For example, with timer 30000 and progress
        // 10000, a filling run lasts 20000 ms and a count-down run lasts 10000 ms.
        int duration = (countDownMode) ? (progress) : (timer - progress);
        this.setProgress(progress);
        // Any earlier run is cancelled, so only one timer drives the bar at a time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        countDownTimer = new CountDownTimer(duration , 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Both modes reduce to tracking the remaining time: in count-down mode progress2
                // equals millisUntilFinished, otherwise it equals timer minus that. For example,
                // filling from 10000 with 15000 ms left gives 30000-15000-10000=5000 travelled and
                // a progress of 15000.
                int timeTravelled = timer - (int) millisUntilFinished - ((countDownMode)?(timer - duration):progress);
                int progress2 = (countDownMode) ? (progress - timeTravelled) : (progress + timeTravelled);
                TimerProgressBar.this.setProgress(progress2);
            }

            @Override
            public void onFinish() {
                if (timerProgressBarEvent != null) {
                    timerProgressBarEvent.onFinish2();
                }
            }
        }.start();
        return true;
    }
}
