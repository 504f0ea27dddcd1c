package com.galvano.platform.common.core;

/**
 * Holds two values delivered together as one result.
 */
public class JoyplePairResult<F, S> {
    private final F mFirst;
    private final S mSecond;

    public JoyplePairResult(F first, S second) {
        mFirst = first;
        mSecond = second;
    }

    public F GetFirst() {
        return mFirst;
    }

    public S GetSecond() {
        return mSecond;
    }
}
