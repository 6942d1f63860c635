// Stand-in for the framework's io.bitzmart.trading.EntitySet: entities found by id and by symbol.
package io.bitzmart.trading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntitySet<E extends Entity> implements Iterable<E> {
    private final Map<Integer, E> mById = new LinkedHashMap<>();
    private final Map<String, E> mBySymbol = new HashMap<>();

    public EntitySet() {
    }

    /** A snapshot: later changes to either set do not reach the other (entities are shared). */
    public EntitySet(EntitySet<E> other) {
        mById.putAll(other.mById);
        mBySymbol.putAll(other.mBySymbol);
    }

    /** Throws IllegalArgumentException when the id or the symbol is taken. */
    public void add(E e) {
        if (mById.containsKey(e.getId()) || mBySymbol.containsKey(e.getSymbol())) {
            throw new IllegalArgumentException("Duplicate entity " + e.getSymbol() + "[" + e.getId() + "]");
        }
        mById.put(e.getId(), e);
        mBySymbol.put(e.getSymbol(), e);
    }

    public void remove(E e) {
        remove(e.getId());
    }

    /** Returns the removed entity, null when the id is unknown. */
    public E remove(int id) {
        E e = mById.remove(id);
        if (e != null) {
            mBySymbol.remove(e.getSymbol());
        }
        return e;
    }

    public E get(int id) {
        return mById.get(id);
    }

    public E get(String symbol) {
        return mBySymbol.get(symbol);
    }

    /** A new list, in the order the entities were added. */
    public List<E> items() {
        return new ArrayList<>(mById.values());
    }

    @Override
    public Iterator<E> iterator() {
        return items().iterator();
    }
}
