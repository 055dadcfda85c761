/*
 * Stand-in helper for the Play Games data buffers (not served here): a list read by index,
 * iterable, released when done.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InMemoryBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected InMemoryBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public void release() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
