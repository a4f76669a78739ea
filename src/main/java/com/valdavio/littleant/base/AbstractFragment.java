package com.valdavio.littleant.base;

import android.support.v4.app.Fragment;

/**
 * The support-library Fragment that every page of the app derives from.
 */
public abstract class AbstractFragment extends Fragment {
}
