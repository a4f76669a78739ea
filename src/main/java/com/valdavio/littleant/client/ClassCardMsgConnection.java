/*
 * Keeps one shared WebSocket connection per application context and relays what the server sends
 * to registered OnWSListener objects. getInstance hands out the shared object, and connect must be
 * called before send does anything, because send needs the client that connect creates. Each
 * incoming text is parsed as a WsResult and routed by status code. Every listener callback and
 * disconnect is posted to mHandler, so they run in posting order on that handler's thread rather
 * than on the socket's thread. On every (re)connect, the stored ClassCardProtocol is sent first
 * and only then are listeners told.
 */
package com.valdavio.littleant.client;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.listener.OnWSListener;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.protocol.ErrorProtocol;
import com.valdavio.littleant.protocol.JsonProtocol;
import com.valdavio.littleant.protocol.MessageProtocol;
import com.valdavio.littleant.protocol.WarnProtocol;
import com.valdavio.littleant.protocol.WsResult;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassCardMsgConnection {
    /**
     * Registry keyed by application context, so every caller in one app gets the same connection;
     * guarded by sLock.
     */
    private static Map<Context, ClassCardMsgConnection> sConnections = new HashMap<Context, ClassCardMsgConnection>();
    private static final int sMessageSendTimeout = 120 * 1000;
    private static Object sLock = new Object();
    private List<OnWSListener> mListeners = new ArrayList<OnWSListener>();
    private ReconnectingWebSocketClient mSocketConnection;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the instance; that thread must have a Looper.
     */
    private Handler mHandler = new Handler();
    private String mWsUrl;
    private Map<String, Runnable> mSendFailedRunnables = new HashMap<String, Runnable>();
    /**
     * Sent on every connect and reconnect; set by connect.
     */
    private ClassCardProtocol mProtocol;
    private Context mContext;

    public static ClassCardMsgConnection getInstance(Context context)
    {
        ClassCardMsgConnection result;
        // With no usable context, each call returns a new instance that is never registered, so
        // two such calls give two separate objects.
        if(context == null || context.getApplicationContext() == null){
            result = new ClassCardMsgConnection(null);
        }else{
            synchronized (sLock){
                // Keying by the application context lets two activities of the same app share one
                // entry instead of each creating its own.
                context = context.getApplicationContext();
                if(!sConnections.containsKey(context)){
                    sConnections.put(context,new ClassCardMsgConnection(context));
                }
                result = sConnections.get(context);
            }
        }
        return result;
    }

    private ClassCardMsgConnection(Context context)
    {
        mContext = context;
    }

    public  void disconnect()
    {
        // Posted rather than run directly, so listener broadcasts already queued run before the
        // socket is torn down.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSocketConnection != null) {
                    mSocketConnection.disconnect();
                }
                synchronized (sLock) {
                    // Removing the entry makes the next getInstance for this context build a new
                    // connection.
                    sConnections.remove(mContext);
                    sConnections.values().remove(this);
                }
            }
        });
    }

    public void send(MessageProtocol message,boolean isSave)
    {
        // Messages sent while there is no client or it is not connected are dropped without error
        // or queueing.
        if (mSocketConnection != null && mSocketConnection.isConnected()) {
            // DisableCircularReferenceDetect makes fastjson write repeated object references in
            // full instead of as "$ref" placeholders.
            mSocketConnection.sendText(JSON.toJSONString(message, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    public boolean isConnected()
    {
        return mSocketConnection != null && mSocketConnection.isConnected();
    }

    private void saveMessage(MessageProtocol message)
    {
    }

    public  void send(MessageProtocol message)
    {
        send(message, true);
    }

    public   void connect(String url,ClassCardProtocol protocol)
    {
        this.mWsUrl = url;
        // Stored before the client is built so MsgWsHandler.onConnected always has a protocol to
        // send.
        this.mProtocol = protocol;
        mSocketConnection = new ReconnectingWebSocketClient(this.mWsUrl,new MsgWsHandler());
    }
    public void addWSListener(OnWSListener listener)
    {
        // The list is iterated with for-each in the broadcast runnables, so listeners must not add
        // or remove listeners from inside a callback.
        mListeners.add(listener);
    }
    public void removeWSListener(OnWSListener listener)
    {
        mListeners.remove(listener);
    }

    private class MsgWsHandler implements WebSocketHandler {
        @Override
        public void onMessage(String message) {

            WsResult result = JSON.parseObject(message, WsResult.class);
            // Status codes other than error, warn and info are ignored.
            if (result.getStatusCode() == WsResult.STATUS_CODE_ERRO) {
                ErrorProtocol erroProtocol = result.getErrorResult();
                broadCastErrorProrocol(erroProtocol);
                // The error broadcast is posted first, so listeners receive onError before the
                // posted disconnect runs.
                disconnect();
            } else if (result.getStatusCode() == WsResult.STATUS_CODE_WARN) {
                WarnProtocol warnProtocol = result.getWarnResult();
                broadCastWarnProtocol(warnProtocol);
            } else if (result.getStatusCode() == WsResult.STATUS_CODE_INFO) {
                JsonProtocol infoProtocol = result.getInfoResult();
                broadCastInfoProrocol(infoProtocol);
            }
        }

        @Override
        public void onError(Throwable error) {
            error.getMessage();
        }

        @Override
        public void onConnected(boolean isReconnect) {
            if(isReconnect) {
                // The flag is never removed, so after the first reconnect every later send of
                // mProtocol carries reconnect=true.
                mProtocol.put("reconnect",true);
            }
            // The protocol is sent before listeners hear onConnect, so the server receives it
            // before any listener can send its own messages.
            send(mProtocol);
            broadCastConnected(isReconnect);
        }

        @Override
        public void onClose() {
            Log.d("xgw2", "onClose MsgConnection");
            broadCastClose();
        }
    }
    private void broadCastErrorProrocol(final ErrorProtocol erroProtocol)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onError(erroProtocol.getMessage());
                }
            }
        });
    }

    private void broadCastWarnProtocol(final WarnProtocol warnProtocol)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onWarn(warnProtocol.getMessage());
                }
            }
        });
    }

    private void broadCastInfoProrocol(final JsonProtocol infoProtocol)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onMessage(infoProtocol);
                }
            }
        });
    }

    private void broadCastClose()
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onClose();
                }
            }
        });
    }

    private void broadCastConnected(final boolean isReconnect)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onConnect(isReconnect);
                }
            }
        });
    }

    /**
     * Public entry point that lets other code push a message to listeners along the same Handler
     * path used for server info messages.
     */
    public  void broadCastMessageProtocol(final MessageProtocol protocol)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    listener.onMessage(protocol);
                }
            }
        });
    }

    }
