/*
 * Tracks which saved-game names are open through a single shared instance, whose synchronized
 * methods guard the open set and the waiter lists. open() marks a name open when its task succeeds
 * without a conflict. commitAndClose, discardAndClose and delete mark it closed when their task
 * completes, whether it succeeded or not. Closing completes every task handed out by waitForClosed
 * for that name, so a caller chains open() on that task. For example, while "slot" is open, two
 * waitForClosed("slot") calls both stay pending until a commitAndClose of "slot" completes.
 */
package com.beldavel.LLSocialGPGS.util;

import androidx.annotation.NonNull;

import com.beldavel.LLActivity.util.LLCustomDebug;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which snapshot names are open, so that a snapshot is not opened again while it
 * is still open: callers wait for the name to close first. Each call hands on to the snapshots
 * client and marks the name open or closed when its task completes.
 */
public class LLSnapshotCoordinator {
    private static final String TAG = "LLSnapshotCoordinator";

    private final Set<String> _openNames = new HashSet<>();
    /**
     * Pending waiters per name; a name's list is removed whole when the name closes.
     */
    private final Map<String, List<TaskCompletionSource<Result>>> _closeWaiters = new HashMap<>();

    private LLSnapshotCoordinator() {
    }

    private static class Singleton {
        private static final LLSnapshotCoordinator instance = new LLSnapshotCoordinator();
    }

    public static LLSnapshotCoordinator getInstance() {
        return Singleton.instance;
    }

    /**
     * Completes at once when the name is not open, else once it is closed.
     */
    public synchronized Task<Result> waitForClosed(String name) {
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        // Only names marked open make the caller wait; an unknown name counts as closed.
        if (_openNames.contains(name)) {
            LLCustomDebug.logDebug(TAG, "Waiting for " + name + " to close");
            _closeWaiters.computeIfAbsent(name, key -> new ArrayList<>()).add(source);
        } else {
            // The task is already complete when returned, so a continuation on it runs without
            // waiting for any close.
            source.setResult(Status.RESULT_SUCCESS);
        }
        return source.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, final String name, boolean createIfNotFound, int conflictPolicy) {
        // The listener is added to the client's own task and that same task is returned, so
        // callers see the unmodified result.
        return client.open(name, createIfNotFound, conflictPolicy)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A conflict is left unresolved by the callers, so it is not kept open.
                        if (task.isSuccessful() && !task.getResult().isConflict()) {
                            // A failed open or a conflict leaves the name unmarked, so
                            // waitForClosed on it does not block.
                            setOpen(name);
                        }
                    }
                });
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        // The name comes from the snapshot's metadata, which must match the name used in open()
        // for the close to clear it.
        return closeWhenComplete(client.commitAndClose(snapshot, change), snapshot.getMetadata().getUniqueName());
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        return closeWhenComplete(client.discardAndClose(snapshot), snapshot.getMetadata().getUniqueName());
    }

    public Task<String> delete(SnapshotsClient client, SnapshotMetadata metadata) {
        return closeWhenComplete(client.delete(metadata), metadata.getUniqueName());
    }

    /**
     * Marks the name closed even when the task fails, so a failed commit or delete does not leave
     * waiters blocked.
     */
    private <T> Task<T> closeWhenComplete(Task<T> task, final String name) {
        return task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(@NonNull Task<T> completed) {
                setClosed(name);
            }
        });
    }

    private synchronized void setOpen(String name) {
        _openNames.add(name);
    }

    private synchronized void setClosed(String name) {
        _openNames.remove(name);
        // Every waiter for the name completes, in the order they arrived, and the list is removed
        // with them.
        List<TaskCompletionSource<Result>> waiters = _closeWaiters.remove(name);
        if (waiters != null) {
            for (TaskCompletionSource<Result> waiter : waiters) {
                waiter.setResult(Status.RESULT_SUCCESS);
            }
        }
    }
}
