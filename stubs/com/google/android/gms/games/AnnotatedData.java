// Stand-in for Play Games v1 AnnotatedData (com.google.android.gms.games.AnnotatedData): a loaded
// value.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
