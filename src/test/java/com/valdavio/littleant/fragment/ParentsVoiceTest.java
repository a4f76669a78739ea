/*
 * Checks the parents screen that is opened for a bracelet MAC, and the voice message sent from it,
 * against a stub platform server. startBoard waits until the class card fragment is on top and the
 * message connection reports connected, before any step runs. The test opens BoundedParentFragment
 * directly with startFragment and follows the grid click to VoiceMessageFragment. It stands in for
 * the microphone by writing the cache file itself, then reads the uploaded file and the pushed
 * message back from the server.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.model.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import littleant.valdavio.com.littleant_classcard.R;
import stubserver.PlatformServer;

/** The parents of a bracelet, started with its MAC on the board, and a voice message to one of them. */
@RunWith(RobolectricTestRunner.class)
public class ParentsVoiceTest {

    private PlatformServer server;
    private MainActivity activity;

    @Before
    public void startBoard() throws Exception {
        server = Box.boundPlatform();
        activity = Box.startMainActivity().get();
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment
                && ClassCardMsgConnection.getInstance(activity).isConnected(), 20000));
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    private Fragment top() {
        // The top screen is whichever fragment fills android.R.id.content.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void parentsAreListedAndARecordedMessageIsUploadedAndPushed() throws Exception {
        // The server is expected to have no parents for this MAC, so the empty view is what the
        // test waits for.
        activity.startFragment(new BoundedParentFragment("C8:0F:10:00:00:99", null));
        assertTrue(Box.runUntil(() -> top() instanceof BoundedParentFragment
                && top().getView().findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE, 10000));
        // Closing the empty screen must return to the class card.
        top().getView().findViewById(R.id.im_closed).performClick();
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment, 10000));

        // The server holds two parents for this MAC, and the adapter is expected to keep the
        // server's order.
        activity.startFragment(new BoundedParentFragment("C8:0F:10:00:00:01", null));
        assertTrue(Box.runUntil(() -> top() instanceof BoundedParentFragment
                && ((GridView) top().getView().findViewById(R.id.grid)).getChildCount() == 2, 10000));
        GridView grid = (GridView) top().getView().findViewById(R.id.grid);
        assertEquals("张大伟", ((Users) grid.getAdapter().getItem(0)).getName());
        assertEquals("刘芳", ((Users) grid.getAdapter().getItem(1)).getName());
        // Clicking position 1 picks the second parent, whose name the voice screen must then show.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        assertTrue(Box.runUntil(() -> top() instanceof VoiceMessageFragment, 10000));
        assertEquals("刘芳", ((TextView) top().getView().findViewById(R.id.tv_name)).getText().toString());

        View record = top().getView().findViewById(R.id.tv_start_voice);
        // The file is written between press and release, so that it exists when the release ends
        // the recording and the send starts.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // what the microphone gave: Robolectric's recorder writes no file
        byte[] amr = "#!AMR\n voice".getBytes("US-ASCII");
        Files.write(new File(activity.getCacheDir(), "record.amr").toPath(), amr);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));

        // The 20000 limit covers both the upload and the push that follows it.
        assertTrue(Box.runUntil(() -> !Box.sent(server, "braceletBoxPushVoiceMessage").isEmpty(), 20000));
        JSONObject push = Box.sent(server, "braceletBoxPushVoiceMessage").get(0);
        File uploaded = server.uploads().get(0);
        assertArrayEquals(amr, Files.readAllBytes(uploaded.toPath()));
        // The pushed path is the upload URL with its /upload part replaced by /files/ plus the
        // stored file's name.
        assertEquals(CardApp.UPLOAD_URL_NEW.replace("/upload", "/files/" + uploaded.getName()), push.getString("path"));
        // 202 is the id the server holds for the parent picked at position 1.
        assertEquals("202", push.getString("toUserId"));
        assertEquals("C8:0F:10:00:00:01", push.getString("macAddress"));
        assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
        // After the success toast the voice screen is expected to close itself back to the class
        // card.
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment, 10000));
    }
}
