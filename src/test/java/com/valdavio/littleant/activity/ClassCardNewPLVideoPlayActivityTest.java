/*
 * Checks that ClassCardNewPLVideoPlayActivity, started with the extras sent for a clicked video,
 * plays it in a NewClassCardPlayTwoFragment in AR mode without looping. It also checks that Back
 * is ignored and that a touch finishes the player.
 */
package com.valdavio.littleant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.pili.pldroid.playerdemo.classcard.NewClassCardPlayTwoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import littleant.valdavio.com.littleant_classcard.R;

@RunWith(RobolectricTestRunner.class)
public class ClassCardNewPLVideoPlayActivityTest {

    /** The intent the page's startPlayer sends for a clicked video. */
    @Test
    public void clickedVideoPlaysInArModeAndATouchEndsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassCardNewPLVideoPlayActivity.class)
                .putExtra("videopath", "http://127.0.0.1:8080/files/clip.mp4").putExtra("isClick", true);
        ClassCardNewPLVideoPlayActivity player = Robolectric.buildActivity(ClassCardNewPLVideoPlayActivity.class, intent).setup().get();
        // Idling the main looper lets the posted fragment transaction commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment playing = player.getFragmentManager().findFragmentById(R.id.relative_latyout);
        assertEquals(NewClassCardPlayTwoFragment.class, playing.getClass());
        assertTrue(playing.getArguments().getBoolean("isARMode"));
        assertFalse(playing.getArguments().getBoolean("islooper"));
        // Back does not finish the player.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        // A single ACTION_DOWN on the touch layout is enough to finish it; no ACTION_UP is sent.
        player.findViewById(R.id.touchLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(player.isFinishing());
    }
}
