package com.alrefen.imcreader.callbacks;

/**
 * Told when an issue's manifest has been read, with the number of pages it gives.
 */
public interface CreateManifestCallback {

    public void finishedCreatingManifest(int numPages);
}
