/*
 * Stand-in for Play Games' SnapshotsClient: the in-memory game service keeps each player's saved
 * games by name; with one device there are never conflicts.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final Map<String, Map<String, byte[]>> byPlayer = new HashMap<>();

    private final Map<String, byte[]> saved;

    SnapshotsClient(GoogleSignInAccount account) {
        saved = byPlayer.computeIfAbsent(account.getId(), id -> new HashMap<>());
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        /**
         * Always false here, unlike Play Games, which reports a conflict when the saved game was
         * changed elsewhere since it was opened.
         */
        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        byte[] bytes = saved.get(fileName);
        if (bytes == null && !createIfNotFound) {
            return Tasks.forException(new FileNotFoundException(fileName));
        }
        if (bytes == null) {
            bytes = new byte[0];
            saved.put(fileName, bytes);
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(fileName), new SnapshotContents(bytes))));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            saved.put(snapshot.getMetadata().getUniqueName(), snapshot.getSnapshotContents().readFully());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        saved.remove(metadata.getUniqueName());
        return Tasks.forResult(metadata.getUniqueName());
    }
}
