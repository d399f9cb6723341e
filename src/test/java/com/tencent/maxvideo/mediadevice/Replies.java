package com.tencent.maxvideo.mediadevice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Collects an encoder's or trimmer's replies on the main looper. */
class Replies extends Handler {
    final List<Message> messages = new ArrayList<Message>();
    final Messenger messenger = new Messenger(this);

    Replies() {
        // On the main looper, replies only run when await idles it on the test thread.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // A copy is kept because the looper recycles msg once handleMessage returns.
        messages.add(Message.obtain(msg));
    }

    /**
     * Idles the main looper until a reply with that what arrives, for at most two minutes; another
     * last reply (2 done, 3 failed, 4 cancelled) fails at once.
     */
    Message await(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the replies the worker thread has posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : messages) {
                if (msg.what == what) {
                    return msg;
                }
                // Messages are scanned in arrival order and never removed. Replies with what 1 are
                // skipped, any other earlier last reply fails, and awaiting the same what again
                // returns the same message.
                if (msg.what > 1) {
                    throw new AssertionError("reply " + msg.what + "/" + msg.arg1 + " while waiting for " + what);
                }
            }
            // Gives the worker thread time to post more replies.
            Thread.sleep(20);
        }
        throw new AssertionError("no reply " + what + " in " + messages);
    }
}
