/*
 * Declares a fragment that adds nothing to BaseFragment.
 */
package com.wn.wnbase.fragments;

public class MomentFragment extends BaseFragment {
}
