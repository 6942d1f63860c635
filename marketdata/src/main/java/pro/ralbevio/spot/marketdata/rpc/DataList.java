/*
 * Holds an ordered list of items and leaves the JSON form of each item to subclasses. encode joins
 * the encoded items into JSON array text, and decode appends one decoded item for each array
 * element.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class DataList<T> implements Iterable<T> {
    private List<T> mItems = new ArrayList<>();
    
    protected abstract String encodeItem(T item);
    protected abstract T decodeItem(JSONArray e, int index);
    
    public boolean isEmpty() {
        return mItems.isEmpty();
    }
    
    public int size() {
        return mItems.size();
    }
    
    public void add(T e) {
        mItems.add(e);
    }
    
    public void addAll(Collection<T> a) {
        mItems.addAll(a);
    }
    
    /**
     * An empty list encodes as "[]".
     */
    String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mItems.size(); ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(encodeItem(mItems.get(i)));
        }
        return "[" + sb.toString() + "]";
    }
    
    /**
     * Appends to the items already held; it does not clear them first.
     */
    void decode(JSONArray a) {
        for (int i = 0; i < a.size(); ++i) {
            mItems.add(decodeItem(a, i));
        }
    }
    
    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }
}
