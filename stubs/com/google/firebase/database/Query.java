/*
 * Stand-in for Firebase Realtime Database's Query: a location with an optional orderByChild/equalTo
 * filter, on which listeners are added and removed (see FirebaseDatabase).
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Children are kept and ordered by key as plain strings, so integer-like keys such as 10 sort
 * before 2, where the real client orders them numerically. With orderByChild, the previous-sibling
 * names given to child listeners also follow key order rather than the ordered child's value.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(new Registration(listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.add(new Registration(listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.add(new Registration(listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(path, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** One listener at this query; it sees only the children the filter keeps. */
    final class Registration {
        final Object listener;
        final List<String> path = Query.this.path;
        private final boolean once;
        boolean active = true;
        Object first;

        Registration(Object listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        boolean isChildListener() {
            return listener instanceof ChildEventListener;
        }

        Object view(Object root) {
            Object node = FirebaseDatabase.get(root, path);
            if (orderBy == null || !(node instanceof Map)) return node;
            TreeMap<String, Object> kept = new TreeMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                if (equalTo == null || Objects.equals(FirebaseDatabase.get(child.getValue(), FirebaseDatabase.split(orderBy)), equalTo)) {
                    kept.put((String) child.getKey(), child.getValue());
                }
            }
            return kept.isEmpty() ? null : kept;
        }

        @SuppressWarnings("unchecked")
        private TreeMap<String, Object> children(Object node) {
            return node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        }

        /** Adds the events that turn what the listener saw (before) into now. */
        void changeEvents(Object before, Object now, List<Runnable> events) {
            DatabaseReference ref = getRef();
            if (!isChildListener()) {
                ValueEventListener valueListener = (ValueEventListener) listener;
                events.add(() -> {
                    if (!active) return;
                    if (once) database.remove(path, listener);
                    valueListener.onDataChange(new DataSnapshot(ref, now));
                });
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            TreeMap<String, Object> old = children(before), current = children(now);
            for (String key : old.keySet()) {
                if (!current.containsKey(key)) {
                    DataSnapshot removed = new DataSnapshot(ref.child(key), old.get(key));
                    events.add(() -> {
                        if (active) childListener.onChildRemoved(removed);
                    });
                }
            }
            for (Map.Entry<String, Object> entry : current.entrySet()) {
                String key = entry.getKey();
                if (Objects.equals(old.get(key), entry.getValue())) continue;
                DataSnapshot child = new DataSnapshot(ref.child(key), entry.getValue());
                String previous = current.lowerKey(key);
                boolean added = !old.containsKey(key);
                events.add(() -> {
                    if (!active) return;
                    if (added) childListener.onChildAdded(child, previous);
                    else childListener.onChildChanged(child, previous);
                });
            }
        }
    }
}
