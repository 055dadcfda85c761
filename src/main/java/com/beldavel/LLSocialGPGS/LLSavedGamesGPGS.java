/*
 * Saves, loads and deletes one Play Games saved-game snapshot named Game_Progress that holds game
 * progress as JSON text. Results go to the two proxies set by setCallbacks: saves answer true or
 * false, and loads answer the JSON, or "" on any failure. Each operation first goes through
 * waitForClosedAndOpen, which asks LLSnapshotCoordinator to wait for the snapshot to be closed and
 * then opens it. After that, a load reads and discards the snapshot, a save writes and commits it,
 * and a delete removes it by its metadata. The _isSaving and _isLoading flags allow one save and
 * one load at a time, and a request made while busy is answered with failure at once.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;
import com.beldavel.LLSocialGPGS.util.LLSnapshotCoordinator;

import java.io.IOException;

public class LLSavedGamesGPGS {
    private static final String TAG = "LLSavedGamesGPGS";

    /**
     * Name of the only snapshot this class reads, writes or deletes.
     */
    private String GAME_PROGRESS_SNAPSHOT_NAME = "Game_Progress";

    /**
     * Every save and load result goes through these two proxies, so setCallbacks must run before
     * the first save or load.
     */
    private BeldaVelCallbackProxy _callbackSaved;
    private BeldaVelCallbackProxy _callbackLoaded;

    /**
     * Tells invokeCallbackFailedAndReset which callback to answer and which flag to clear.
     */
    private enum Operation {Save, Load, Delete}

    /**
     * Each flag is set when its operation starts and cleared on every path that answers it.
     */
    private boolean _isSaving;
    private boolean _isLoading;

    private LLSavedGamesGPGS(){
        LLCustomDebug.logDebug(TAG, "Start LLSavedGamesGPGS");
    }

    private static class Singleton{
        private static final LLSavedGamesGPGS instance = new LLSavedGamesGPGS();

        private static LLSavedGamesGPGS getInstance() {
            return instance;
        }
    }

    private static LLSavedGamesGPGS getInstance(){
        return Singleton.getInstance();
    }

    private void initialize(){
        LLCustomDebug.logDebug(TAG, "LLSavedGamesGPGS initialize");
    }

    /**
     * A later call replaces both proxies, including for operations still running.
     */
    private void setCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded){
        this._callbackSaved = new BeldaVelCallbackProxy(callbackSaved, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this._callbackLoaded = new BeldaVelCallbackProxy(callbackLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * If a load is already running, or there is no client because there is no activity or the
     * player is signed out, the load answers "" at once. The flag is set before the asynchronous
     * open.
     */
    private void loadGameProgress(){
        if (!this._isLoading && this.getSnapshotsClient() != null){
            this._isLoading = true;
            loadSnapshot(GAME_PROGRESS_SNAPSHOT_NAME);
        }
        else {
            this._callbackLoaded.OnCallback("");
        }
    }

    private void loadSnapshot(String snapshotName) {
        waitForClosedAndOpen(snapshotName, Operation.Load)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess( SnapshotsClient.DataOrConflict<Snapshot> result) {
                        // An unresolved conflict carries no single snapshot to read, so the load
                        // gives up with "".
                        if (result.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            _isLoading = false;
                            _callbackLoaded.OnCallback("");
                        } else {
                            Snapshot snapshot = result.getData();
                            readSavedGame(snapshot);

                            // The snapshot is discarded rather than committed because reading
                            // changed nothing. A discard failure is only logged, since the caller
                            // has already been answered.
                            LLSnapshotCoordinator.getInstance()
                                    .discardAndClose(getSnapshotsClient(), snapshot)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            LLCustomDebug.logDebug(TAG, "There was a problem discarding the snapshot! " + e);
                                        }
                                    });
                        }
                    }
                });
    }

    private void readSavedGame(Snapshot snapshot){
        // The flag is cleared before the callback so the callback can start another load.
        _isLoading = false;
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            // Decoded with the platform default charset, which is UTF-8 on Android, matching
            // json.getBytes() in saveGameProgress. A null content array is treated as "".
            String json = bytes == null ? "" : new String(bytes);
            LLCustomDebug.logDebug(TAG, "Snapshot loaded. " + snapshot.getMetadata().getUniqueName() + ", json: \n" + json);
            _callbackLoaded.OnCallback(json);
        } catch (IOException e) {
            LLCustomDebug.logDebug(TAG, "Error while reading snapshot contents: " + e);
            _callbackLoaded.OnCallback("");
        }
    }

    /**
     * Mirrors loadGameProgress: busy or no client answers false at once. A null json throws
     * NullPointerException at getBytes.
     */
    private void saveGameProgress(String json){
        if (!this._isSaving && this.getSnapshotsClient() != null){
            this._isSaving = true;
            this.saveSnapshot(GAME_PROGRESS_SNAPSHOT_NAME, json.getBytes());
        }
        else {
            this._callbackSaved.OnCallback(false);
        }
    }

    private void saveSnapshot(String snapshotName, byte[] rawData) {
        waitForClosedAndOpen(snapshotName, Operation.Save)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(@NonNull SnapshotsClient.DataOrConflict<Snapshot> result) {
                        // On a conflict nothing is written and the save is reported as failed.
                        if (result.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            _isSaving = false;
                            _callbackSaved.OnCallback(false);
                        } else {
                            Snapshot snapshot = result.getData();
                            writeSnapshot(snapshot, rawData);
                        }
                    }
                });
    }

    private void writeSnapshot(Snapshot snapshot, byte[] data) {
        LLCustomDebug.logDebug(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());

        // The snapshot's contents are replaced by the new bytes before the commit.
        snapshot.getSnapshotContents().writeBytes(data);

        // A change built with no fields set leaves the snapshot's metadata as it was.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();

        LLSnapshotCoordinator.getInstance().commitAndClose(getSnapshotsClient(), snapshot, metadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
            @Override
            public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                // The flag is cleared on success and on failure before the caller is answered.
                _isSaving = false;
                if (task.isSuccessful()) {
                    LLCustomDebug.logDebug(TAG, "Snapshot saved!");
                    _callbackSaved.OnCallback(true);
                }
                else {
                    LLCustomDebug.logDebug(TAG, "There was a problem writing the snapshot! " + task.getException());
                    _callbackSaved.OnCallback(false);
                }
            }
        });
    }

    /**
     * Skipped while a save is running or when there is no client. Delete neither sets a flag nor
     * reports any result, and a load in progress does not block it.
     */
    private void deleteGameProgress(){
        if (!this._isSaving && this.getSnapshotsClient() != null){
            deleteSnapshot();
        }
    }

    /**
     * The snapshot is opened with createIfNotFound, so it is created if it is missing and then
     * deleted. The delete task's outcome is not observed.
     */
    private void deleteSnapshot() {
        LLCustomDebug.logDebug(TAG, "Delete game progress snapshot");
        waitForClosedAndOpen(GAME_PROGRESS_SNAPSHOT_NAME, Operation.Delete)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(@NonNull SnapshotsClient.DataOrConflict<Snapshot> result) {
                        // A conflict result has no data, so nothing is deleted, as load and save
                        // give up on one.
                        if (result.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            return;
                        }
                        LLCustomDebug.logDebug(TAG, "Snapshot found, deleting...");
                        LLSnapshotCoordinator.getInstance().delete(getSnapshotsClient(), result.getData().getMetadata());
                    }
                });
    }

    /**
     * Reads the static activity from LLActivity rather than one stored by this class.
     */
    private Activity getCurrentActivity(){
        return LLActivity.selfInstance;
    }

    /**
     * Returns null when there is no activity or nobody is signed in. The callers treat null as not
     * ready and answer failure, or skip the delete.
     */
    private SnapshotsClient getSnapshotsClient(){
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()){
            return Games.getSnapshotsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return null;
    }

    /**
     * Waits until the coordinator reports the snapshot as closed, then opens it, creating it if it
     * is missing. The last argument 2 is passed through to the coordinator's open. Either failure
     * calls invokeCallbackFailedAndReset with the operation that asked.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final String snapshotName, final Operation operation) {
        LLCustomDebug.logDebug(TAG, "Opening snapshot using name " + snapshotName);

        // The failure listener answers the caller when waiting fails. The continuation then passes
        // the exception on so no open is attempted.
        return LLSnapshotCoordinator.getInstance().waitForClosed(snapshotName)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LLCustomDebug.logDebug(TAG, "There was a problem waiting for the file to close! " + e);
                        invokeCallbackFailedAndReset(operation);
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task)
                            throws Exception {
                        // This continuation runs even when waitForClosed failed, which has already
                        // been answered, so the snapshot is not opened then.
                        if (!task.isSuccessful()) {
                            return Tasks.forException(task.getException());
                        }
                        // A fresh client is fetched at the moment of opening, so the sign-in state
                        // is checked again after the wait. createIfNotFound lets the first save
                        // create the snapshot.
                        return LLSnapshotCoordinator.getInstance().open(getSnapshotsClient(), snapshotName,
                                /* createIfNotFound */ true, 2)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        LLCustomDebug.logDebug(TAG, "There was a problem opening the current save file. Error: " + e);
                                        invokeCallbackFailedAndReset(operation);
                                    }
                                });
                    }
                });
    }

    /**
     * Answers only the operation that failed and clears only its flag, so a save or load still
     * running goes on. A failed delete answers nothing.
     */
    private void invokeCallbackFailedAndReset(Operation operation){
        if (operation == Operation.Save){
            this._callbackSaved.OnCallback(false);
            this._isSaving =  false;
        }
        else if (operation == Operation.Load){
            this._callbackLoaded.OnCallback("");
            this._isLoading =  false;
        }
    }

    /**
     * Static entry points. Each one forwards to the singleton, and any result comes back through
     * the callbacks registered with LLSavedGamesGPGSSetCallbacks.
     */
    public static void LLSavedGamesGPGSInit() {
        getInstance().initialize();
    }
    public static void LLSavedGamesGPGSSetCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        getInstance().setCallbacks(callbackSaved, callbackLoaded);
    }
    public static void LLSavedGamesGPGSLoadGameProgress() {
        getInstance().loadGameProgress();
    }
    public static void LLSavedGamesGPGSSaveGameProgress(String jsonToSave) {
        getInstance().saveGameProgress(jsonToSave);
    }
    public static void LLSavedGamesGPGSDeleteGameProgress() {
        getInstance().deleteGameProgress();
    }
}
