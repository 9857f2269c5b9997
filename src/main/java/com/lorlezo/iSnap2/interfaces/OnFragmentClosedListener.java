package com.lorlezo.iSnap2.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity of fragments that can close or reload themselves.
 */
public interface OnFragmentClosedListener {
    /**
     * The fragment is done; the host loads the main fragment back.
     */
    void onCloseFragment();

    /**
     * The host loads the given fragment again under the given tag.
     */
    void onRestartFragment(Fragment fragment, String tag);
}
