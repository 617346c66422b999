/*
 * Process-wide entry point that passes each call on to one DownloadDispatcher created in init.
 * init must run before any other method, because every other method uses dispatcher. Calling init
 * again replaces the dispatcher.
 */
package app.push;

import android.content.Context;

import java.util.List;

public class DownloadManager {
    public DownloadManager() {}

    public DownloadDispatcher dispatcher;

    public static class InstanceHolder {

        /**
         * Built when InstanceHolder is first loaded, so class loading creates the singleton on the
         * first getInstance call.
         */
        public static DownloadManager instance = new DownloadManager();

        public static DownloadManager get() {
            return instance;
        }
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.get();
    }

    public void init(Context context, int max) {
        dispatcher = new DownloadDispatcher(max);
        dispatcher.init(context);
    }

    /**
     * Returns a builder with these values already set. The dispatcher gets no task until build is
     * called.
     */
    public DownloadTask.Builder createTask(int downloadId, String url, String name, String packageName, String userId,
                                           String path) {
        DownloadTask.Builder builder = new DownloadTask.Builder(dispatcher);

        return builder.setUrl(url)
                .setDownloadId(downloadId)
                .setName(name)
                .setPackageName(packageName)
                .setUserId(userId)
                .setPath(path);
    }// 创建下载任务

    public void addObserver(DownloadObserver observer) {
        dispatcher.addObserver(observer);
    }

    public void removeObserver(DownloadObserver observer) {
        dispatcher.removeObserver(observer);
    }

    public void remove(DownloadInfo info) {
        dispatcher.removeInfo(info);
    }

    public void queryAsync(ListCallback callback) {
        dispatcher.queryAsync(callback);
    }

    public List<DownloadInfo> getAll() {
        return dispatcher.getAllInfos();
    }

    public List<DownloadTask> getTasks() {
        return dispatcher.getTasks();
    }

    public boolean contains(String key) {
        return dispatcher.contains(key);
    }

    /**
     * The worker calls each of these with the download's info just before it fetches the data.
     */
    public interface PrepareCallback {
        void onPrepare(DownloadInfo info);
    }
}
