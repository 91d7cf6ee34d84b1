package com.TorriTia.io;

/**
 * Handed in by the caller of a print task; told on the main thread once the task has ended.
 */
public interface OnPrintAsync {
    void onPrintSuccess();
}
