package com.belrito.android.common.task;

import java.util.Locale;
import java.util.TimerTask;

/**
 * Counts the seconds of a call (scheduled every second) and reports the duration as a clock.
 */
public class CallTimerTask extends TimerTask {

    private final CallTimerListener listener;
    private int currentCount;

    public CallTimerTask(CallTimerListener listener) {
        this.listener = listener;
    }

    /** Sets the elapsed seconds, e.g. when the call began before the screen showed it. */
    public synchronized void resetCurrentCount(int count) {
        currentCount = Math.max(0, count);
    }

    @Override
    public void run() {
        int count;
        synchronized (this) {
            count = currentCount++;
        }
        listener.onTimeChanged(format(count));
    }

    static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
