/*
 * Callback contract for socket commands: each parsed protocol goes to onDataReceived, and
 * connection status has an empty default.
 */
package com.belvinix.service.socket;

import com.belvinix.service.socket.protocol.Protocol;

public interface SocketListener {
    public static final String SOCKET_CONNECTION_READY = "com.belvinix.service.socket.SocketService.connection_ready";
    public static final String SOCKET_CONNECTION_FAILED = "com.belvinix.service.socket.SocketService.connection_failed";
    void onDataReceived(Protocol p);
    default void onConnectionStatusChanged(String status) {}
}
