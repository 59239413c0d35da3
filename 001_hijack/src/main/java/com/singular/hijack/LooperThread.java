/*
 * Runs a thread with its own Looper, giving the reader a ReaderHandler bound to it, so that
 * handler's messages are processed here until stopLooper quits the loop.
 */
package com.singular.hijack;

import android.os.Looper;

final class LooperThread extends Thread {

    private Looper looper = null;
    private SReaderApi reader;

    LooperThread(SReaderApi reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        this.reader.handler = new ReaderHandler(this.reader, this.looper);
        Looper.loop();
    }

    /**
     * Wind down the Looper thread
     */
    public final void stopLooper() {
        // The looper stays null until run has prepared it, so an earlier call does nothing.
        if(this.looper != null) {
            this.looper.quit();
        }
    }

}
