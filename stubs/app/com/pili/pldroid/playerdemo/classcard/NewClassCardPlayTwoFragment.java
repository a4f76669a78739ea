// Stands in for the video player module's class card player that the page's clicks open.
package com.pili.pldroid.playerdemo.classcard;

public class NewClassCardPlayTwoFragment extends NewClassCardVideoPlayTwoFragment {
}
