package com.belrito.android.common.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CallTimerTaskTest {

    @Test
    public void showsTheCallDurationAsAClock() {
        final List<String> clocks = new ArrayList<String>();
        CallTimerTask task = new CallTimerTask(new CallTimerListener() {
            @Override
            public void onTimeChanged(String clockTime) {
                clocks.add(clockTime);
            }
        });
        task.run();
        task.run();
        task.resetCurrentCount(3725);
        task.run();
        assertEquals("[00:00, 00:01, 1:02:05]", clocks.toString());
    }
}
