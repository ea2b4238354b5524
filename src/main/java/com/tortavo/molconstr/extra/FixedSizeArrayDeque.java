/*
 * An ArrayDeque whose push drops the tail element once size has reached capacity, so the newest
 * pushes are kept.
 */
package com.tortavo.molconstr.extra;

import java.util.ArrayDeque;

public class FixedSizeArrayDeque<E> extends ArrayDeque<E> {

    private int capacity;

    public FixedSizeArrayDeque(int size) {
        capacity = size;
    }

    @Override
    public void push(E e) {
        if (size() == capacity) {
            removeLast();
        }
        super.push(e);
    }
}
