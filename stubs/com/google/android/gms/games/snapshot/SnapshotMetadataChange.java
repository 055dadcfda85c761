/*
 * Stand-in for Play Games' SnapshotMetadataChange: the in-memory service keeps no description or
 * cover image, so a change carries nothing.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
