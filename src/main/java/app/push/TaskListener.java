/*
 * Receives one task's progress in bytes and its state changes as numeric codes.
 */
package app.push;

public interface TaskListener {
    void onProgress(String key, long finished, long max);
    void onStateChanged(String key, int state);
}
