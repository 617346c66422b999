/*
 * Plain record of one download: its key, the source url, the file as a folder (path) plus a file
 * name, the owning user, byte counts and a numeric state. DownloadDispatcher finds records by key,
 * and the download screen opens the file at path plus name.
 */
package app.push;

/**
 * One download as the worker runs it and the database stores it; state uses the worker's codes.
 */
public class DownloadInfo {
    public String key;
    public String url;
    public String name;
    public String packageName;
    public String userId;
    public String path;
    public String source;
    public String extras;
    public int downloadId;
    public long createTime;
    public long finishTime;
    public long contentLength;
    public long finishedLength;
    public int state;

    /**
     * Every field keeps its Java default here: null strings, zero counts and state 0, which
     * isCompleted reads as not finished.
     */
    public DownloadInfo() {
    }

    public DownloadInfo(int downloadId, String key, String url, String name, String packageName, String userId,
                        String path, String source, String extras) {
        this.downloadId = downloadId;
        this.key = key;
        this.url = url;
        this.name = name;
        this.packageName = packageName;
        this.userId = userId;
        this.path = path;
        this.source = source;
        this.extras = extras;
        // Set once, when the record is built; addTask copies it onto the task.
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Only state 2 counts as completed; any other code, 0 included, is unfinished.
     */
    public boolean isCompleted() {
        return state == 2;
    }
}
