// Stands in for the autobahn ReconnectingWebSocketClient, over Java-WebSocket's client.
package de.tavendo.autobahn.client;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Connects at once and again after every drop or failed attempt until disconnect(). The
 * handler is called on the main looper.
 */
public class ReconnectingWebSocketClient {
    private static final long RETRY_DELAY_MS = 1000;
    private final URI mUri;
    private final WebSocketHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocketClient mClient;
    private boolean mDisconnected;
    private boolean mWasConnected;

    public ReconnectingWebSocketClient(String url, WebSocketHandler handler) {
        mUri = URI.create(url);
        mHandler = handler;
        open();
    }

    public boolean isConnected() {
        return mClient.isOpen();
    }

    public void sendText(String text) {
        mClient.send(text);
    }

    public synchronized void disconnect() {
        mDisconnected = true;
        mClient.close();
    }

    private synchronized void open() {
        if (mDisconnected) {
            return;
        }
        mClient = new WebSocketClient(mUri) {
            private boolean mOpened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                mOpened = true;
                final boolean isReconnect;
                synchronized (ReconnectingWebSocketClient.this) {
                    isReconnect = mWasConnected;
                    mWasConnected = true;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.onConnected(isReconnect);
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.onMessage(message);
                    }
                });
            }

            @Override
            public void onError(final Exception ex) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.onError(ex);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (mOpened) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.onClose();
                        }
                    });
                }
                retryLater();
            }
        };
        mClient.connect();
    }

    private void retryLater() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                open();
            }
        }, "WebSocketRetry");
        thread.setDaemon(true);
        thread.start();
    }
}
