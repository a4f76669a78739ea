package com.valdavio.littleant.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valdavio.littleant.base.BaseActivity;
import com.pili.pldroid.playerdemo.PLPlayerFragment;
import com.pili.pldroid.playerdemo.classcard.NewClassCardPlayTwoFragment;
import com.pili.pldroid.playerdemo.classcard.NewClassCardVideoPlayFragment;
import com.pili.pldroid.playerdemo.classcard.NewClassCardVideoPlayTwoFragment;

import littleant.valdavio.com.littleant_classcard.R;

public class ClassCardNewPLVideoPlayActivity extends BaseActivity {

    private boolean isClick;
    private boolean isPlay;

    /**
     * Any "closeActivity" broadcast ends the player, but only while isPlay is false. Each play
     * path resets it to false.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("closeActivity")) {
                closePlayVideo();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.classcard_newplay_videoactivity);

        // A touch anywhere on touchLayout closes the player. Returning false leaves the event
        // unconsumed for other handlers.
        findViewById(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closePlayVideo();
                return false;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("closeActivity");
        registerReceiver(mBroadcastReceiver, intentFilter);

        // isClick picks the player. True selects the non-looping AR-mode fragment; false selects
        // the looping one. A missing or empty "videopath" leaves the container without a fragment.
        isClick = getIntent().getBooleanExtra("isClick", false);

        startPlayVideo();
    }


    private void startPlayVideo() {
        if (isClick) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("videopath"))) {
                playRtmp2(getIntent().getStringExtra("videopath"));
            }

        } else {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("videopath"))) {
                playRtmp(getIntent().getStringExtra("videopath"), true);
            }
        }

    }


    /**
     * Back is ignored. The screen closes only through a touch, the broadcast, or a fragment's back
     * callback.
     */
    @Override
    public void onBackPressed() {
    }

    @SuppressLint("NewApi")
    private void playRtmp(String path, boolean looper) {
        // Keeps closePlayVideo() able to finish the activity.
        isPlay = false;
        NewClassCardVideoPlayFragment playFragment = new NewClassCardVideoPlayFragment();
        playFragment.setPluginContext(this);
        Bundle bundle = new Bundle();
        bundle.putString("videoPath", path);
        bundle.putString("name", "");
        bundle.putBoolean("islooper", looper);
        bundle.putBoolean("isshowloading", false);
        playFragment.setArguments(bundle);
        // The replace still commits after state has been saved, at the cost of that state on
        // restore.
        getFragmentManager().beginTransaction().replace(R.id.relative_latyout, playFragment).commitAllowingStateLoss();
        playFragment.setOnClickBackListener(new PLPlayerFragment.OnClickBackListener() {
            @Override
            public void onClickBack() {
                finish();
            }
        });

    }


    @SuppressLint("NewApi")
    private void playRtmp2(String path) {
        // A destroyed activity gets no new fragment. isDestroyed() needs API 17, hence the NewApi
        // suppression.
        if (!isDestroyed()) {
            isPlay = false;
            NewClassCardPlayTwoFragment playFragment = new NewClassCardPlayTwoFragment();
            playFragment.setPluginContext(this);
            Bundle bundle = new Bundle();
            bundle.putString("videoPath", path);
            bundle.putString("name", "");
            bundle.putBoolean("isShowProgress", false);
            bundle.putBoolean("islooper", false);
            bundle.putBoolean("isshowloading", false);
            bundle.putBoolean("isARMode", true);
            playFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.relative_latyout, playFragment).commitAllowingStateLoss();
            playFragment.setOnClickBackListener(new NewClassCardVideoPlayTwoFragment.OnClickBackListener() {
                @Override
                public void onClickBack() {
                    finish();
                }
            });
        }

    }

    private void closePlayVideo() {
        if (!isPlay) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration made in onCreate so the receiver does not outlive the activity.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }
}
