// Stands in for the video player module's looping class card player.
package com.pili.pldroid.playerdemo.classcard;

import com.pili.pldroid.playerdemo.PLPlayerFragment;

public class NewClassCardVideoPlayFragment extends PLPlayerFragment {
}
