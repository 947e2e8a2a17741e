package com.tellefen.android.wgt.signIn;

/**
 * readSignLog's argument and result: dot skips lines marked "#"; lineIndex is set to the line count.
 */
public class SignInNotag {
    private boolean dot;
    private int lineIndex;

    public boolean isDot() {
        return dot;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }
}
