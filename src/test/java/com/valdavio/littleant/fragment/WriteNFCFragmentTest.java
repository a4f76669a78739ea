/*
 * Drives the card-writing screen under Robolectric against the platform server from Box. Each test
 * starts MainActivity and waits for ClassCardFragment to be on top. It then pushes
 * WriteNFCFragment and keeps its root view in page. login and firstRowLabel read widgets from that
 * page. The second test also uses the Reader for /dev/ttyS1 to make one card write fail and the
 * next succeed, and then checks the bytes left in block 0.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rfid.reader.Reader;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.model.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import littleant.valdavio.com.littleant_classcard.R;
import stubserver.PlatformServer;

/** The board's NFC card screen: a teacher logs in and writes a student's watch MAC to a card. */
@RunWith(RobolectricTestRunner.class)
public class WriteNFCFragmentTest {

    private PlatformServer server;
    private MainActivity activity;
    private View page;

    @Before
    public void openCardScreen() throws Exception {
        server = Box.boundPlatform();
        activity = Box.startMainActivity().get();
        // startFragment is called only after ClassCardFragment is on top, with 20000 allowed for
        // start-up. page is read only once WriteNFCFragment is the shown fragment, since top()
        // returns whichever fragment sits in the content container.
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment, 20000));
        activity.startFragment(new WriteNFCFragment());
        assertTrue(Box.runUntil(() -> top() instanceof WriteNFCFragment, 10000));
        page = top().getView();
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    private Fragment top() {
        // Gives the fragment currently shown in android.R.id.content. findFragmentById gives null
        // while none has been added.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String login(String account, String password) throws Exception {
        ((EditText) page.findViewById(R.id.et_teacherAccount)).setText(account);
        ((EditText) page.findViewById(R.id.et_teacherPassword)).setText(password);
        // Counting toasts before the click lets the wait tell a new toast from one left by an
        // earlier login. Without it, a second login in a row would at once return the first
        // login's text.
        int toasts = ShadowToast.shownToastCount();
        page.findViewById(R.id.tv_write).performClick();
        assertTrue(Box.runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    private TextView firstRowLabel() {
        // Looked up again on every call rather than kept, so a row rebuilt after a write is still
        // reached. getChildAt(0) is null while the list has no rows.
        return (TextView) ((ListView) page.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.write);
    }

    @Test
    public void wrongLoginsAreRefusedAndEmptyFieldsAskFirst() throws Exception {
        // An account of one space is expected to count as empty, which means it is checked after
        // trimming. The password is checked only once an account is given.
        assertEquals("请输入老师账号", login(" ", "123456"));
        assertEquals("请输入密码", login("teacher1", ""));
        // A wrong password for teacher1, and teacher2 or an unknown account with teacher1's
        // password, all get the same refusal, so the toast never says which field was wrong.
        assertEquals("请正确输入老师账号", login("teacher1", "000000"));
        assertEquals("请正确输入老师账号", login("teacher2", "123456"));
        assertEquals("请正确输入老师账号", login("nobody", "123456"));
        // After every refusal the login form stays on screen.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loginLayout).getVisibility());
    }

    @Test
    public void teacherListsStudentsWithWatchesAndWritesTheMacToACard() throws Exception {
        assertEquals("登录成功", login("teacher1", "123456"));
        ListView list = (ListView) page.findViewById(R.id.listView);
        // The list is filled after the login answer arrives, so the test waits for its first row
        // view.
        assertTrue(Box.runUntil(() -> list.getChildCount() > 0, 10000));
        List<String> names = new ArrayList<>();
        // Names come from the adapter, not from row views, because getChildCount counts only rows
        // laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Users) list.getAdapter().getItem(i)).getName());
        }
        // The third name must be filtered out. The names list itself is the failure message, so a
        // failing run shows what was listed.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("张小明", "李小红")) && !names.contains("王小刚"));
        assertEquals("张小明", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // getInstance keeps one Reader per device path and ignores the baud rate, so this is the
        // reader the app writes through.
        Reader reader = Reader.getInstance("/dev/ttyS1", 9600);
        // With no card, Iso14443a_Write answers 1 and sets the error code to 1. The card is put
        // back right after the click and the toast is read without waiting, so the write is
        // expected to run during the click.
        reader.setCardPresent(false);
        firstRowLabel().performClick();
        reader.setCardPresent(true);
        assertEquals("录入失败", ShadowToast.getTextOfLatestToast());
        // A failed write leaves the row's label at its first text.
        assertEquals("录入", firstRowLabel().getText().toString());

        firstRowLabel().performClick();
        assertEquals("录入成功", ShadowToast.getTextOfLatestToast());
        // A write takes exactly 16 bytes. The 12 ASCII characters of the MAC are followed by 4
        // zero bytes, which is what Arrays.copyOf pads with.
        assertArrayEquals(Arrays.copyOf("C80F10000001".getBytes(StandardCharsets.US_ASCII), 16), reader.getBlock(0));
        // The label changes later than the toast, so the test waits for it.
        assertTrue(Box.runUntil(() -> "重新录入".equals(firstRowLabel().getText().toString()), 5000));
    }
}
