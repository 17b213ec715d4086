// Stand-in for the Realm Java SDK (io.realm): a list field of a model. Once its owner is managed,
// adding an unmanaged object copies it into the Realm, as the SDK does.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> items = new ArrayList<>();
    transient RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    private E managed(E element) {
        if (store != null && element instanceof RealmObject && ((RealmObject) element).store != store) {
            return store.copyIn(element, RealmStore.primaryKey(element.getClass()) != null, new IdentityHashMap<>());
        }
        return element;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, managed(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, managed(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    public E first() {
        return items.get(0);
    }

    @Override
    public E last() {
        return items.get(items.size() - 1);
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
