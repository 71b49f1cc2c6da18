// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.DatabaseReference):
// a location in the in-memory tree. Writes change the tree at once, fire the listeners whose data they
// change (on the main thread) and return a Task that has already succeeded.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String[] path) {
        super(path);
    }

    /**
     * The path may hold several keys separated by "/".
     */
    public DatabaseReference child(String pathString) {
        String[] more = Repo.parsePath(pathString);
        String[] joined = new String[path.length + more.length];
        System.arraycopy(path, 0, joined, 0, path.length);
        System.arraycopy(more, 0, joined, path.length, more.length);
        return new DatabaseReference(joined);
    }

    /**
     * A child at a new unique key. Keys made later sort after keys made earlier, so children added
     * through push() come back in the order they were added. Nothing is written until a value is set.
     */
    public DatabaseReference push() {
        return child(Repo.nextPushKey());
    }

    /**
     * The last key of the path, or null for the root.
     */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * Writes the value here, replacing what was there; null removes it. Model objects are written as
     * their getters and public fields (see DataSnapshot.getValue(Class)).
     */
    public Task<Void> setValue(Object value) {
        Repo.set(path, ValueMapper.toNode(value));
        return new WriteTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Writes each entry (its key may be a relative path) and leaves the other children as they are;
     * a null value removes that child. All entries land together, before any listener runs.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<String[]> paths = new ArrayList<String[]>();
        List<Object> nodes = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String[] relative = Repo.parsePath(entry.getKey());
            String[] full = new String[path.length + relative.length];
            System.arraycopy(path, 0, full, 0, path.length);
            System.arraycopy(relative, 0, full, path.length, relative.length);
            paths.add(full);
            nodes.add(ValueMapper.toNode(entry.getValue()));
        }
        // Overlapping paths are applied in the map's iteration order here; the real client rejects
        // an update where one path lies above another.
        Repo.update(paths, nodes);
        return new WriteTask();
    }
}
