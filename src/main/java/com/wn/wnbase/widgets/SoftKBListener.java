package com.wn.wnbase.widgets;

/** Soft keyboard visibility: the state a keyboard listener is told about. */
public class SoftKBListener {

    public enum SoftKeyboardState {
        SHOW, HIDE
    }

    public interface OnSoftKeyboardListener {
        void onKeyboardStateChanged(SoftKeyboardState state, int keyBoardHeight);
    }
}
