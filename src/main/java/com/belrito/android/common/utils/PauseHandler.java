package com.belrito.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread Handler that, while paused (its activity or fragment is not resumed),
 * keeps the messages its owner wants to keep and hands them on once resumed.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> buffer = new ArrayList<Message>();
    private boolean paused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    /** Whether a message that arrives while paused is kept for later. */
    protected abstract boolean storeMessage(Message message);

    /** Handles a message while not paused. */
    protected abstract void processMessage(Message message);

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!buffer.isEmpty()) {
            Message message = buffer.remove(0);
            sendMessage(message);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                Message copy = new Message();
                copy.copyFrom(msg);
                buffer.add(copy);
            }
        } else {
            processMessage(msg);
        }
    }
}
