// Stands in for the video player module's second class card player, which has a back listener of its own.
package com.pili.pldroid.playerdemo.classcard;

import com.pili.pldroid.playerdemo.PLPlayerFragment;

public class NewClassCardVideoPlayTwoFragment extends PLPlayerFragment {

    public interface OnClickBackListener {
        void onClickBack();
    }

    public void setOnClickBackListener(final OnClickBackListener listener) {
        super.setOnClickBackListener(new PLPlayerFragment.OnClickBackListener() {
            @Override
            public void onClickBack() {
                listener.onClickBack();
            }
        });
    }
}
