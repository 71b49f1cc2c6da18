// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.Query): a sorted,
// filtered and limited view of the children at one location of the in-memory tree, with listeners.
//
// Order: without orderByChild, children go by key - keys that are 32-bit integers first, numerically,
// then the others as strings (push keys therefore go by creation time). With orderByChild(path) they
// go by the value at that path: missing first, then false, true, numbers ascending, strings ascending,
// then objects; equal values go by key. startAt/endAt/equalTo keep the children whose ordering value
// lies within the bounds (inclusive); limitToFirst then keeps the first n of them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final int ORDER_DEFAULT = 0;

    private static final int ORDER_CHILD = 1;

    final String[] path;

    private final int orderBy;

    private final String[] orderChildPath;

    private final boolean hasStart;

    private final Object startValue;

    private final boolean hasEnd;

    private final Object endValue;

    private final int limit;

    Query(String[] path) {
        this(path, ORDER_DEFAULT, null, false, null, false, null, 0);
    }

    private Query(String[] path, int orderBy, String[] orderChildPath, boolean hasStart, Object startValue,
                  boolean hasEnd, Object endValue, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.orderChildPath = orderChildPath;
        this.hasStart = hasStart;
        this.startValue = startValue;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        // A second orderBy call replaces the first here; the real client throws instead.
        return new Query(path, ORDER_CHILD, Repo.parsePath(childPath), hasStart, startValue, hasEnd, endValue, limit);
    }

    public Query startAt(String value) {
        return withStart(value);
    }

    public Query startAt(double value) {
        return withStart(value);
    }

    public Query endAt(String value) {
        return withEnd(value);
    }

    public Query equalTo(String value) {
        return withStart(value).withEnd(value);
    }

    public Query limitToFirst(int limit) {
        // A limit of zero or less means no limit here, and a second limit replaces the first; the
        // real client throws in both cases.
        return new Query(path, orderBy, orderChildPath, hasStart, startValue, hasEnd, endValue, limit);
    }

    /**
     * The listener gets the current data at once (on the main thread) and again after each change,
     * until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.addValueListener(this, listener);
        return listener;
    }

    /**
     * The listener gets the current data once (on the main thread).
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.addSingleValueListener(this, listener);
    }

    /**
     * The listener gets onChildAdded for each present child at once, in order, then an event for
     * each child that is added, changed, removed or moved, until it is removed.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.removeListener(path, listener);
    }

    private Query withStart(Object value) {
        return new Query(path, orderBy, orderChildPath, true, value, hasEnd, endValue, limit);
    }

    private Query withEnd(Object value) {
        return new Query(path, orderBy, orderChildPath, hasStart, startValue, true, value, limit);
    }

    /**
     * The location this query reads.
     */
    DatabaseReference location() {
        return new DatabaseReference(path);
    }

    /**
     * What this query sees of the node at its location: the node itself when it neither filters nor
     * limits, else a map of the children it keeps (null when none).
     */
    Object view(Object node) {
        if (!hasStart && !hasEnd && limit <= 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> children = (Map<String, Object>) node;
        List<String> kept = new ArrayList<String>();
        for (String key : orderedKeys(children)) {
            if (withinBounds(children.get(key))) {
                kept.add(key);
            }
        }
        if (limit > 0 && kept.size() > limit) {
            kept = kept.subList(0, limit);
        }
        if (kept.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String key : kept) {
            result.put(key, children.get(key));
        }
        return result;
    }

    /**
     * The keys of the given children in this query's order.
     */
    List<String> orderedKeys(final Map<String, Object> children) {
        List<String> keys = new ArrayList<String>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderBy == ORDER_CHILD) {
                    int byValue = compareValues(orderValue(children.get(a)), orderValue(children.get(b)));
                    if (byValue != 0) {
                        return byValue;
                    }
                }
                return compareKeys(a, b);
            }
        });
        return keys;
    }

    private boolean withinBounds(Object child) {
        if (hasStart && compareToBound(child, startValue) < 0) {
            return false;
        }
        return !hasEnd || compareToBound(child, endValue) <= 0;
    }

    private int compareToBound(Object child, Object bound) {
        if (orderBy == ORDER_CHILD) {
            return compareValues(orderValue(child), bound);
        }
        // Without an order the bounds apply to the children's priorities, which this database
        // never sets, so they are all missing.
        return compareValues(null, bound);
    }

    private Object orderValue(Object child) {
        return Repo.nodeAt(child, orderChildPath);
    }

    static int compareKeys(String a, String b) {
        Integer intA = asIntKey(a);
        Integer intB = asIntKey(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null) {
            return -1;
        }
        if (intB != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    static Integer asIntKey(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')
                || key.startsWith("-0")) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return ((Long) a).compareTo((Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
