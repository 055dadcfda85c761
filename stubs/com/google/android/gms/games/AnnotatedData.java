/*
 * Stand-in for Play Games' AnnotatedData: the loaded data; never stale, as the stand-in is in
 * memory.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
