package com.evdarix.lib.mlkc.vendor.afc;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements weakly: an element no one else holds leaves the list once it is
 * collected. Iteration walks the elements alive when it starts.
 */
public class WeakArrayList<T> extends AbstractList<T> {

    private final ArrayList<WeakReference<T>> references = new ArrayList<>();

    @Override
    public synchronized void add(int index, T element) {
        purge();
        references.add(index, new WeakReference<>(element));
    }

    /** May be null when the element was collected since the last change. */
    @Override
    public synchronized T get(int index) {
        return references.get(index).get();
    }

    @Override
    public synchronized T remove(int index) {
        return references.remove(index).get();
    }

    @Override
    public synchronized int size() {
        purge();
        return references.size();
    }

    @NonNull
    @Override
    public synchronized Iterator<T> iterator() {
        final List<T> alive = new ArrayList<>();
        for (WeakReference<T> reference : references) {
            final T element = reference.get();
            if (element != null) {
                alive.add(element);
            }
        }
        return alive.iterator();
    }

    private void purge() {
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
