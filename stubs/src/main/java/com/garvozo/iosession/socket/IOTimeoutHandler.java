/* Stand-in for the iosession library's IOTimeoutHandler: an event handler that also wants to hear of read timeouts. */
package com.garvozo.iosession.socket;

import java.net.SocketTimeoutException;

public interface IOTimeoutHandler {

    /**
     * A read waited longer than the socket's SO_TIMEOUT; the session keeps reading.
     */
    void readTimeout(SocketTimeoutException e);
}
