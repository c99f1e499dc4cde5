/* Stand-in for the iosession library's IOEventHandler: told what happens on an I/O session. */
package com.garvozo.iosession.async;

import java.io.IOException;

public interface IOEventHandler {

    /**
     * {@code bytesRead} bytes arrived, in {@code data[0..bytesRead)}. The array is reused after this call returns.
     */
    void dataArrived(byte[] data, int bytesRead);

    /**
     * The connection closed or failed; the session has stopped.
     */
    void connectionLost(IOException e);
}
