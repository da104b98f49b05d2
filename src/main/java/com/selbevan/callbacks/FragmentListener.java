/*
 * Listener told which BaseFragment was selected.
 */
package com.selbevan.callbacks;

import com.selbevan.fragments.BaseFragment;

public interface FragmentListener {
    void onFragmentSelected(BaseFragment action);
}
