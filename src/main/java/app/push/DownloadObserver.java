/*
 * Receives start, pause and finish events for downloads, each with the download's info.
 */
package app.push;

public interface DownloadObserver {
    void onStart(DownloadInfo info);
    void onPause(DownloadInfo info);
    void onFinish(boolean success, DownloadInfo info);
}
