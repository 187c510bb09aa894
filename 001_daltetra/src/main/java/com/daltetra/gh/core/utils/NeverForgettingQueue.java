package com.daltetra.gh.core.utils;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * FIFO queue that accepts each element at most once over its whole life: re-adding an element
 * that was ever added, even one already polled, is ignored (add/offer then return false).
 */
public class NeverForgettingQueue<E> extends AbstractQueue<E> {
    private final ArrayDeque<E> pending = new ArrayDeque<>();
    private final Set<E> seen = new HashSet<>();

    public NeverForgettingQueue() {
    }

    @Override
    public boolean add(E e) {
        return offer(e);
    }

    @Override
    public boolean offer(E e) {
        if (!seen.add(e)) {
            return false;
        }
        pending.add(e);
        return true;
    }

    /**
     * Adds each element not seen before and returns those, in encounter order.
     */
    public Set<E> addAllAndReturnAdded(Collection<? extends E> elements) {
        Set<E> added = new LinkedHashSet<>();
        for (E e : elements) {
            if (offer(e)) {
                added.add(e);
            }
        }
        return added;
    }

    @Override
    public E poll() {
        return pending.poll();
    }

    @Override
    public E peek() {
        return pending.peek();
    }

    @Override
    public Iterator<E> iterator() {
        return pending.iterator();
    }

    @Override
    public int size() {
        return pending.size();
    }
}
