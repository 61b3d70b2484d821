/*
 * Stand-in for Firebase Realtime Database (the client and its server are not to be had here): one
 * in-memory JSON tree for the app's process, with real value, child and single-value listeners
 * whose events arrive on the main looper, the child events of a change before its value events.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Application application;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The tree's root; a node, once stored, is never changed, so a snapshot keeps its data. */
    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final List<Query.Registration> pendingFirstEvents = new ArrayList<>();

    /** One database a process: a new application (a new start of the app) gets a new one. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || application != current) {
            instance = new FirebaseDatabase();
            application = current;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) copy.put((String) entry.getKey(), entry.getValue());
        }
        Object child = with(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) copy.remove(path.get(depth));
        else copy.put(path.get(depth), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Stores the value (null deletes), raises the events of the change, then completes the task. */
    synchronized Task<Void> write(List<String> path, Object value) {
        Object before = root;
        root = with(root, path, 0, Mapper.toTree(value));
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Query.Registration registration : registrations) {
            Object old = registration.view(before);
            Object now = registration.view(root);
            if (!Objects.equals(old, now)) {
                registration.changeEvents(old, now, registration.isChildListener() ? childEvents : valueEvents);
            }
        }
        for (Runnable event : childEvents) mainHandler.post(event);
        for (Runnable event : valueEvents) mainHandler.post(event);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        mainHandler.post(() -> done.setResult(null));
        return done.getTask();
    }

    /**
     * Listeners added in one turn of the main looper get their first events together, as when the
     * server answers: the child events of all of them, then their value events.
     */
    synchronized void add(Query.Registration registration) {
        registrations.add(registration);
        registration.first = registration.view(root);
        if (pendingFirstEvents.isEmpty()) mainHandler.post(this::raiseFirstEvents);
        pendingFirstEvents.add(registration);
    }

    private void raiseFirstEvents() {
        List<Query.Registration> added;
        synchronized (this) {
            added = new ArrayList<>(pendingFirstEvents);
            pendingFirstEvents.clear();
        }
        List<Runnable> events = new ArrayList<>();
        for (boolean childListeners : Arrays.asList(true, false)) {
            for (Query.Registration registration : added) {
                if (registration.isChildListener() == childListeners) {
                    registration.changeEvents(null, registration.first, events);
                }
            }
        }
        for (Runnable event : events) event.run();
    }

    synchronized void remove(List<String> path, Object listener) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }
}
