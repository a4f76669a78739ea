// Stands in for the autobahn client's WebSocketHandler: what a ReconnectingWebSocketClient reports.
package de.tavendo.autobahn.client;

public interface WebSocketHandler {

    void onMessage(String message);

    void onError(Throwable error);

    void onConnected(boolean isReconnect);

    void onClose();
}
