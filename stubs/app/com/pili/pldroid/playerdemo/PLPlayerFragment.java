// Stands in for the video player module's player fragment: plays the "videoPath" argument in a VideoView.
package com.pili.pldroid.playerdemo;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

/**
 * Loops when the "islooper" argument is set; its back button calls the OnClickBackListener.
 */
public class PLPlayerFragment extends Fragment {
    private Context mPluginContext;
    private OnClickBackListener mOnClickBackListener;

    public interface OnClickBackListener {
        void onClickBack();
    }

    public void setPluginContext(Context context) {
        mPluginContext = context;
    }

    public void setOnClickBackListener(OnClickBackListener listener) {
        mOnClickBackListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = mPluginContext != null ? mPluginContext : inflater.getContext();
        final boolean looping = getArguments().getBoolean("islooper");
        FrameLayout root = new FrameLayout(context);
        VideoView videoView = new VideoView(context);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
            }
        });
        videoView.setVideoPath(getArguments().getString("videoPath"));
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ImageButton back = new ImageButton(context);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickBackListener != null) {
                    mOnClickBackListener.onClickBack();
                }
            }
        });
        root.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        videoView.start();
        return root;
    }
}
