/*
 * Serves as the base fragment and passes requests for new fragment screens to its host
 * QFragmentActivity. Each request opens a new activity.
 */
package com.lantalio.core.basectx.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.lantalio.core.basectx.activity.QFragmentActivity;

/**
 * Base fragment of the framework, shown by QFragmentActivity. It opens other fragments through
 * its activity.
 */
public class QFragment extends Fragment {

    public void startFragment(Class<? extends Fragment> clazz) {
        // Passes an empty Bundle, so the new activity's extras hold only the fragment class name.
        startFragment(clazz, new Bundle());
    }

    /**
     * The host must be a QFragmentActivity, or the cast throws ClassCastException. While detached,
     * getActivity gives null.
     */
    public void startFragment(Class<? extends Fragment> clazz, Bundle bundle) {
        ((QFragmentActivity) getActivity()).startFragment(clazz, bundle);
    }
}
