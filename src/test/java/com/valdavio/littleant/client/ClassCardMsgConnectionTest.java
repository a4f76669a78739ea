/*
 * Tests the board's socket to the platform server as the bound type-1 box opens it. Box.board
 * starts the activity and its connection, and the server records every handshake. The tests drop
 * connections or push status messages, then read the handshakes and listener callbacks that
 * follow. Box.close ends the board and server after each test.
 */
package com.valdavio.littleant.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.listener.OnWSListener;
import com.valdavio.littleant.protocol.JsonProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.PlatformServer;

/** The board's socket to the platform stand-in, as the type-1 box of room 101 opens it. */
@RunWith(RobolectricTestRunner.class)
public class ClassCardMsgConnectionTest {

    private PlatformServer server;
    private ActivityController<MainActivity> box;

    @Before
    public void startBoard() throws Exception {
        server = Box.boundPlatform();
        box = Box.board(server);
    }

    @After
    public void stopBoard() throws Exception {
        Box.close(box, server);
    }

    @Test
    public void handshakeCarriesTheBoxAndIsSentAgainWithReconnectAfterADrop() throws Exception {
        JSONObject first = Box.handshakes(server).get(0);
        assertEquals(1, first.getIntValue("version"));
        assertEquals(Box.BOUND_TYPE_1, first.getString("machine"));
        assertEquals("android", first.getString("type"));
        // A first connection sends no reconnect key.
        assertFalse(first.containsKey("reconnect"));
        // Closing from the server side makes the client connect again with reconnect set to true.
        server.closeConnections();
        assertTrue(Box.runUntil(() -> Box.handshakes(server).size() == 2, 15000));
        assertTrue(Box.handshakes(server).get(1).getBooleanValue("reconnect"));
        assertEquals(Box.BOUND_TYPE_1, Box.handshakes(server).get(1).getString("machine"));
    }

    @Test
    public void warningReachesOnWarnAndAnErrorConnectsAnewAfterFiveSeconds() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        // Registers on the connection instance for this activity; only onWarn records anything.
        ClassCardMsgConnection.getInstance(box.get()).addWSListener(new OnWSListener() {
            public void onConnect(boolean isReconnect) {
            }

            public void onMessage(JsonProtocol result) {
            }

            public void onError(String message) {
            }

            public void onWarn(String message) {
                warnings.add(message);
            }

            public void onClose() {
            }
        });
        // A statusCode of 0 is delivered as a warning, and -1 as an error.
        server.push("{\"statusCode\":0,\"message\":\"注意\"}");
        assertTrue(Box.runUntil(() -> warnings.contains("注意"), 10000));
        long errorAt = SystemClock.uptimeMillis();
        server.push("{\"statusCode\":-1,\"message\":\"出错了\"}");
        assertTrue(Box.runUntil(() -> Box.handshakes(server).size() == 2, 20000));
        // The new handshake comes at least 5000 ms after the error was pushed.
        assertTrue(SystemClock.uptimeMillis() - errorAt >= 5000);
        // After an error the board connects afresh, with no reconnect key, and only one connection
        // stays open at the server.
        assertFalse(Box.handshakes(server).get(1).containsKey("reconnect"));
        assertEquals(1, server.connections());
    }
}
