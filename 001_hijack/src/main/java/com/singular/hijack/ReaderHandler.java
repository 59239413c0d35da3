package com.singular.hijack;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ReaderHandler extends Handler {

    private SReaderApi reader;

    public ReaderHandler(SReaderApi reader, Looper looper) {
        super(looper);
        this.reader = reader;
    }

    public final void handleMessage(Message message) {
        // Zero or negative counts skip the read and cancel.
        int byteCount = message.arg1;
        int skipNotify = 0;
        handled: {
            if (byteCount > 0) {
                // Read in input stream
                int[] responseFrame = new int[byteCount];
                byteCount = this.reader.get_input(responseFrame, byteCount);
                if (this.reader.parsePacket(responseFrame, byteCount)) {
                    this.reader.updateErrorString();
                    break handled;
                }
                if (byteCount != -1) {
                    this.reader.payload = null;
                    this.reader.errorMessage = "Invalid Response Frame";
                    // A frame starting with 28 leaves skipNotify at 0 so waiters still get notifyAll.
                    if (responseFrame[0] != 28) {
                        skipNotify = 1;
                    }
                    break handled;
                }
            }
            // Nothing to read or the read failed: cancel everything
            this.reader.payload = null;
            this.reader.errorMessage = "cancel all";
            this.reader.statusCode = 0;
            this.reader.statusDetail = 0;
        }
        synchronized (this.reader.waitLock) {
            // One waiter is woken only after a read that did not fail and with a payload set;
            // otherwise all, unless skipNotify is 1.
            if (byteCount >= 0 && this.reader.payload != null) {
                this.reader.waitLock.notify();

            } else if (skipNotify == 0) {
                this.reader.waitLock.notifyAll();
            }
        }
    }
}
