/*
 * Receives Api's results, each keyed by the local feedback id; Client implements it.
 */
package com.garritro.feedback.api;

abstract class Callbacks {

    protected abstract void onFileUploaded(int responseCode, int localId, String serverId);
    protected abstract void onFileNotFound(int localId, String filepath);
    protected abstract void onMetadataUploaded(int responseCode, int localId);

}
