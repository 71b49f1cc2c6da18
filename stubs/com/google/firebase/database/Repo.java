// Part of the stand-in for the Firebase Realtime Database API: the one in-memory tree of this
// process, the registered listeners and the push keys.
//
// The tree is made of nodes that are never changed once stored: a leaf (String, Long, Double or
// Boolean) or a Map from key to child node, never empty. A write builds new maps along its path and
// shares the rest, so a snapshot simply keeps the node it was given. After each write every listener
// whose view changed is told, on the main thread.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class Repo {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final Object LOCK = new Object();

    private static final List<Registration> registrations = new ArrayList<Registration>();

    private static final SecureRandom random = new SecureRandom();

    private static Object root;

    private static long lastPushTime;

    private static final int[] lastPushRandom = new int[12];

    private Repo() {
    }

    /**
     * A listener with the query it listens to and the view it was last told about.
     */
    private static final class Registration {
        final Query query;
        final Object listener;
        Object lastView;
        volatile boolean active = true;

        Registration(Query query, Object listener, Object view) {
            this.query = query;
            this.listener = listener;
            this.lastView = view;
        }
    }

    /**
     * Splits a "/"-separated path into its keys; empty parts are skipped. Keys may not hold
     * '.', '#', '$', '[' or ']'.
     */
    static String[] parsePath(String pathString) {
        List<String> keys = new ArrayList<String>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                checkKey(key);
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    static void checkKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20 || c == 0x7f) {
                throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
            }
        }
    }

    /**
     * The node at the path below the given node, or null.
     */
    static Object nodeAt(Object node, String[] path) {
        if (path == null) {
            return node;
        }
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static void set(String[] path, Object node) {
        synchronized (LOCK) {
            root = setAt(root, path, 0, node);
            fireChanges();
        }
    }

    static void update(List<String[]> paths, List<Object> nodes) {
        synchronized (LOCK) {
            for (int i = 0; i < paths.size(); i++) {
                root = setAt(root, paths.get(i), 0, nodes.get(i));
            }
            fireChanges();
        }
    }

    private static Object setAt(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        Map<String, Object> copy = new HashMap<String, Object>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> children = (Map<String, Object>) node;
            copy.putAll(children);
        }
        Object child = setAt(copy.get(path[index]), path, index + 1, value);
        if (child == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static void addValueListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            Registration registration = new Registration(query, listener, query.view(nodeAt(root, query.path)));
            registrations.add(registration);
            postValue(registration, registration.lastView);
        }
    }

    static void addSingleValueListener(Query query, final ValueEventListener listener) {
        synchronized (LOCK) {
            final DataSnapshot snapshot = new DataSnapshot(query.location(), query.view(nodeAt(root, query.path)), query);
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        }
    }

    static void addChildListener(Query query, ChildEventListener listener) {
        synchronized (LOCK) {
            Registration registration = new Registration(query, listener, query.view(nodeAt(root, query.path)));
            registrations.add(registration);
            postChildEvents(registration, null, registration.lastView);
        }
    }

    /**
     * Removes the listener from every query at the path; it hears nothing more, not even events
     * already on their way to the main thread.
     */
    static void removeListener(String[] path, Object listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.listener == listener && Arrays.equals(registration.query.path, path)) {
                    registration.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * A 20-character key: 8 characters of the current time in milliseconds, then 12 random ones.
     * The characters are in ASCII order, so keys sort as strings in the order they were made; a key
     * made in the same millisecond as the last one takes its random part plus one.
     */
    static String nextPushKey() {
        synchronized (LOCK) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            char[] key = new char[20];
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) {
                    lastPushRandom[i] = random.nextInt(64);
                }
            } else {
                int i = 11;
                while (i >= 0 && lastPushRandom[i] == 63) {
                    lastPushRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastPushRandom[i]++;
                }
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            }
            return new String(key);
        }
    }

    private static void fireChanges() {
        for (Registration registration : new ArrayList<Registration>(registrations)) {
            Object view = registration.query.view(nodeAt(root, registration.query.path));
            Object oldView = registration.lastView;
            if (Objects.equals(oldView, view)) {
                continue;
            }
            registration.lastView = view;
            if (registration.listener instanceof ValueEventListener) {
                postValue(registration, view);
            } else {
                postChildEvents(registration, oldView, view);
            }
        }
    }

    private static void postValue(final Registration registration, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.location(), view, registration.query);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                }
            }
        });
    }

    /**
     * Compares the children of the two views and posts, in this order, removed, added, moved and
     * changed events. A child counts as moved when its value changed and so did the child before it
     * among the children present in both views.
     */
    private static void postChildEvents(final Registration registration, Object oldView, Object newView) {
        Map<String, Object> oldChildren = childrenOf(oldView);
        Map<String, Object> newChildren = childrenOf(newView);
        List<String> oldOrder = registration.query.orderedKeys(oldChildren);
        List<String> newOrder = registration.query.orderedKeys(newChildren);
        DatabaseReference ref = registration.query.location();
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        final List<Runnable> events = new ArrayList<Runnable>();

        for (String key : oldOrder) {
            if (!newChildren.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), oldChildren.get(key), null);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        for (int i = 0; i < newOrder.size(); i++) {
            String key = newOrder.get(i);
            if (!oldChildren.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), newChildren.get(key), null);
                final String previous = i == 0 ? null : newOrder.get(i - 1);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            }
        }
        List<String> oldCommon = new ArrayList<String>();
        for (String key : oldOrder) {
            if (newChildren.containsKey(key)) {
                oldCommon.add(key);
            }
        }
        List<String> newCommon = new ArrayList<String>();
        for (String key : newOrder) {
            if (oldChildren.containsKey(key)) {
                newCommon.add(key);
            }
        }
        Set<String> changed = new HashSet<String>();
        for (String key : newCommon) {
            if (!Objects.equals(oldChildren.get(key), newChildren.get(key))) {
                changed.add(key);
            }
        }
        for (int i = 0; i < newCommon.size(); i++) {
            String key = newCommon.get(i);
            int oldIndex = oldCommon.indexOf(key);
            String previousBefore = oldIndex == 0 ? null : oldCommon.get(oldIndex - 1);
            String previousNow = i == 0 ? null : newCommon.get(i - 1);
            if (changed.contains(key) && !Objects.equals(previousBefore, previousNow)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), newChildren.get(key), null);
                final String previous = previousInOrder(newOrder, key);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildMoved(snapshot, previous);
                    }
                });
            }
        }
        for (String key : newOrder) {
            if (changed.contains(key)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), newChildren.get(key), null);
                final String previous = previousInOrder(newOrder, key);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
        }
        if (!events.isEmpty()) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable event : events) {
                        if (registration.active) {
                            event.run();
                        }
                    }
                }
            });
        }
    }

    private static String previousInOrder(List<String> order, String key) {
        int index = order.indexOf(key);
        return index <= 0 ? null : order.get(index - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childrenOf(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : new HashMap<String, Object>();
    }
}
