package com.ibm.jtc.orb.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A chain entry that refers weakly to the object its data describes. When
 * that object is collected the entry is put on the queue, and the owner of
 * the map takes it out of its chain with remove.
 */
public class WeakDataValueListEntry extends WeakReference implements DataValueListEntry {
    private final Reference key;
    private final Object data;
    /**
     * Not final, because remove relinks a predecessor past its removed successor.
     */
    private DataValueListEntry next;

    public WeakDataValueListEntry(Reference key, Object data, DataValueListEntry next,
            Object referent, ReferenceQueue queue) {
        // The queue gets this entry once the referent is collected, and remove is then called for
        // it.
        super(referent, queue);
        this.key = key;
        this.data = data;
        this.next = next;
    }

    public Object getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public DataValueListEntry getNext() {
        return next;
    }

    /**
     * Unlinks this entry from the chain stored under the key; the map entry
     * goes when its chain becomes empty. A key that is already collected has
     * left the map with its chain.
     */
    public void remove(Map map, Object key) {
        if (key == null)
            return;
        DataValueListEntry head = (DataValueListEntry) map.get(key);
        if (head == this) {
            // The head is replaced by its successor, and the key leaves the map when the chain
            // becomes empty.
            if (next == null)
                map.remove(key);
            else
                map.put(key, next);
            return;
        }
        for (DataValueListEntry entry = head; entry != null; entry = entry.getNext()) {
            // Only a WeakDataValueListEntry predecessor can be relinked. If this entry is not
            // found, the chain stays as it is.
            if (entry.getNext() == this && entry instanceof WeakDataValueListEntry) {
                ((WeakDataValueListEntry) entry).next = next;
                return;
            }
        }
    }
}
