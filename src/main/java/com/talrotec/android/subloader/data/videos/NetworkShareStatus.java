package com.talrotec.android.subloader.data.videos;

/**
 * Outcome of the write probe in NetworkVideoRepo.getNetworkShareStatus. Any error during the probe
 * reports NOT_REACHABLE.
 */
public enum NetworkShareStatus {
    ALL_GOOD,
    CANT_WRITE, // only exists + can't write within the dir
    NOT_REACHABLE
}
