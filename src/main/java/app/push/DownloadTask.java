/*
 * One download, and the handle callers use to start, stop, resume, cancel or remove it; each of
 * these calls goes to the dispatcher the task holds. Both constructors register the task with that
 * dispatcher at once, whether it is built new or restored from a stored DownloadInfo. Identity is
 * the key: equals and hashCode compare only key. A new task's key is made from its download id and
 * file extension. Tasks sort by createTime, oldest first.
 */
package app.push;

import android.text.TextUtils;

public class DownloadTask implements Comparable<DownloadTask> {
    public DownloadDispatcher dispatcher;
    public int downloadId;
    public String url;
    public String name;
    public String packageName;
    public String userId;
    public String path;
    public String source;
    public String extras;
    public TaskListener listener;
    public String key;
    public long finishedLength;
    public long createTime;

    public DownloadTask(DownloadDispatcher dispatcher,
                        int downloadId,
                        String url,
                        String name,
                        String packageName,
                        String userId,
                        String source,
                        String extras,
                        String path,
                        TaskListener listener) {
        this.dispatcher = dispatcher;
        this.downloadId = downloadId;
        this.url = url;
        this.name = name;
        this.packageName = packageName;
        this.userId = userId;
        this.path = path;
        this.source = source;
        // Computed after downloadId and name are set, because buildKey reads both. A null name
        // would throw here; the builder rejects empty names before this point.
        this.key = buildKey();
        this.extras = extras;
        this.listener = listener;

        // Registration comes last, after every field has been assigned.
        dispatcher.addTask(this);
    }

    public DownloadTask(DownloadDispatcher dispatcher, DownloadInfo info, TaskListener listener) {
        this.dispatcher = dispatcher;
        this.downloadId = info.downloadId;
        this.url = info.url;
        this.name = info.name;
        this.packageName = info.packageName;
        this.userId = info.userId;
        this.path = info.path;
        this.source = info.source;
        // A restored task keeps its stored key instead of rebuilding it, so it still matches its
        // database row.
        this.key = info.key;
        this.extras = info.extras;
        this.createTime = info.createTime;
        this.listener = listener;

        dispatcher.addTask(this);
    }

    public void detachListener() {
        setListener(null);
    }

    @Override
    public int compareTo(DownloadTask task) {
        // The long difference is reduced to -1, 0 or 1. For example, createTimes 5000 and 3000
        // give 2000, so the result is 1.
        long result = this.createTime - task.createTime;
        return (result == 0) ? 0 : (result > 0) ? 1: -1;
    }

    public void remove() {
        dispatcher.removeTask(this);
        listener = null;
    }

    public DownloadInfo toInfo() {
        // Only identity and location values are passed. finishedLength and createTime are not
        // among them.
        return new DownloadInfo(downloadId, key, url, name, packageName, userId, path, source, extras);
    }

    /**
     * The key is the download id followed by the name's last extension, dot included. Id 42 with
     * name app.v2.apk gives 42.apk, and a name with no dot gives 42. Two tasks with the same id
     * and extension share a key and so count as equal.
     */
    public final String buildKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(downloadId);
        int index = this.name.lastIndexOf(".");
        if (index >= 0) {
            builder.append(this.name.substring(index));
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class check is exact, so an instance of a subclass never equals a DownloadTask.
        if (obj == null || DownloadTask.class != obj.getClass()) {
            return false;
        }
        DownloadTask task = (DownloadTask) obj;

        return key != null ? key.equals(task.key) : task.key == null;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    public void cancel() {
        dispatcher.cancelTask(this);
    }

    public void start() {
        dispatcher.startTask(this);
    }

    public void stop() {
        dispatcher.stopTask(this);
    }

    /**
     * Goes on from the saved offset, as start does.
     */
    public void resume() {
        dispatcher.startTask(this);
    }

    /**
     * Passing the current listener again does nothing. Otherwise the dispatcher unregisters the
     * task before the new listener is set, and it registers the task again only when the new
     * listener is not null.
     */
    public void setListener(TaskListener listener) {
        if (this.listener == listener) {
            return;
        }

        dispatcher.unregisterListener(this);

        this.listener = listener;
        if (listener != null) {
            dispatcher.registerListener(this);
        }
    }

    public static class Builder {
        public int downloadId;
        public String url;
        public String name;
        public String packageName;
        public String userId;
        public String path;
        public String source;
        public String extras;
        public TaskListener listener;
        public DownloadDispatcher dispatcher;

        public Builder(DownloadDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public Builder setDownloadId(int downloadId) {
            this.downloadId = downloadId;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setExtras(String extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Throws IllegalArgumentException for a null or empty url or name; building registers the
         * task with the dispatcher.
         */
        public DownloadTask build() {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("url or name can't be empty!");
            }
            // source, extras and listener stay null unless set. The builder has no listener
            // setter, so a built task starts without a listener.
            return new DownloadTask(dispatcher, downloadId, url, name, packageName, userId, source, extras, path, listener);
        }
    }

}
