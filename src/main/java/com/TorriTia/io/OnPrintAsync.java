package com.TorriTia.io;

/**
 * Handed in by the caller of a print task; told on the main thread once the whole receipt has
 * been sent. A failed print does not tell it, and the task's result is false.
 */
public interface OnPrintAsync {
    void onPrintSuccess();
}
