// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.DataSnapshot): the
// data at one location (or one query) of the in-memory tree at the moment it was taken. Later writes
// do not change it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;

    private final Object node;

    private final Query order;

    /**
     * The children of a snapshot taken for a query come in that query's order, all others by key.
     */
    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    /**
     * The data as an instance of the class. A model class needs a no-argument constructor; each
     * stored key goes to the setter or public field of that name (the name given by @PropertyName,
     * else the setter's name without "set" / the field's name), members marked @Exclude are left
     * out, and keys with no member are skipped (with a logged warning unless the class carries
     * @IgnoreExtraProperties). With Object.class: String, Long, Double, Boolean,
     * Map<String, Object>, or a List<Object> for children keyed 0, 1, 2... Null when there is no data.
     */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.toClass(node, valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            Query keyOrder = order != null ? order : ref;
            for (String key : keyOrder.orderedKeys(map)) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
            }
        }
        return children;
    }

    /**
     * The last key of the location, or null for the root.
     */
    public String getKey() {
        return ref.getKey();
    }
}
