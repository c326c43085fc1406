/*
 * Lets a fragment ask its host to put another fragment into a container, optionally adding it to
 * the back stack.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public interface SubFragmentCreateInterface {
    public void onFragmentInteraction(int containerViewId, FragmentTransaction transaction, Fragment fragment, boolean addToBack);
}
