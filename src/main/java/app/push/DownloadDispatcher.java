package app.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins tasks to their workers: one DownloadWorker per key, holding that download's DownloadInfo.
 * Lists and maps are used on the main thread; workers run on the executor.
 */
public class DownloadDispatcher {
    public Handler handler = new Handler(Looper.getMainLooper());
    public DownloadDao dao;
    public ExecutorService executor;
    public List<DownloadManager.PrepareCallback> prepareCallbacks;

    public Map<String, DownloadWorker> workers = new HashMap<>();
    public List<DownloadTask> tasks = new ArrayList<>();
    public List<DownloadInfo> infos = new ArrayList<>();
    public List<DownloadObserver> observers = new ArrayList<>();

    public DownloadDispatcher(int max) {
        executor = Executors.newFixedThreadPool(max);
    }

    /**
     * Restores the stored rows: unfinished ones come back as tasks with their saved offset and
     * state, finished ones only as infos.
     */
    public void init(Context context) {
        dao = new DownloadDao(context);
        infos.addAll(dao.queryAll());
        for (DownloadInfo info : new ArrayList<>(infos)) {
            if (!info.isCompleted()) {
                new DownloadTask(this, info, null);
            }
        }
    }

    public DownloadInfo findInfo(String key) {
        for (DownloadInfo info : infos) {
            if (info.key.equals(key)) {
                return info;
            }
        }
        return null;
    }

    public void addTask(DownloadTask task) {
        DownloadInfo info = findInfo(task.key);
        if (info == null) {
            info = task.toInfo();
            infos.add(0, info);
        }
        task.createTime = info.createTime;
        tasks.remove(task);
        tasks.add(task);
        workers.put(task.key, new DownloadWorker(this, info));
        registerListener(task);
    }

    /**
     * The worker of the task, a new one when the old one was cancelled or released by a finish.
     */
    public DownloadWorker worker(DownloadTask task) {
        DownloadWorker worker = workers.get(task.key);
        if (worker == null || worker.info == null || worker.cancelled) {
            DownloadInfo info = findInfo(task.key);
            if (info == null) {
                return null;
            }
            worker = new DownloadWorker(this, info);
            workers.put(task.key, worker);
            worker.addListener(task.listener);
        }
        return worker;
    }

    public void startTask(DownloadTask task) {
        DownloadWorker worker = worker(task);
        if (worker != null) {
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
            worker.start();
        }
    }

    /**
     * The key's worker unless it was released, else null.
     */
    public DownloadWorker liveWorker(String key) {
        DownloadWorker worker = workers.get(key);
        return worker != null && worker.info != null ? worker : null;
    }

    public void stopTask(DownloadTask task) {
        DownloadWorker worker = liveWorker(task.key);
        if (worker != null) {
            worker.pause();
        }
    }

    public void cancelTask(DownloadTask task) {
        DownloadWorker worker = liveWorker(task.key);
        if (worker != null) {
            worker.cancel();
        }
    }

    public void removeTask(DownloadTask task) {
        DownloadInfo info = findInfo(task.key);
        removeInfo(info != null ? info : task.toInfo());
    }

    /**
     * Stops a running transfer and drops the task, the info, the database row and the file.
     */
    public void removeInfo(DownloadInfo info) {
        DownloadWorker worker = liveWorker(info.key);
        if (worker != null) {
            worker.cancel();
        }
        workers.remove(info.key);
        dropTasks(info.key);
        infos.remove(findInfo(info.key));
        dao.delete(info);
        if (info.path != null && !info.path.isEmpty()) {
            new File(info.path, info.name).delete();
        }
    }

    /**
     * The worker tells a new listener the current state at once; that waits for the next turn of
     * the main loop, so that it never runs inside a list's binding of the listener.
     */
    public void registerListener(final DownloadTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DownloadWorker worker = liveWorker(task.key);
                if (worker != null) {
                    worker.addListener(task.listener);
                }
            }
        });
    }

    public void unregisterListener(DownloadTask task) {
        DownloadWorker worker = liveWorker(task.key);
        if (worker != null) {
            worker.removeListener(task.listener);
        }
    }

    public void dropTasks(String key) {
        for (DownloadTask task : new ArrayList<>(tasks)) {
            if (task.key.equals(key)) {
                tasks.remove(task);
            }
        }
    }

    public void addObserver(DownloadObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(DownloadObserver observer) {
        observers.remove(observer);
    }

    public void notifyStart(DownloadInfo info) {
        for (DownloadObserver observer : new ArrayList<>(observers)) {
            observer.onStart(info);
        }
    }

    /**
     * A successful download leaves the task list; its info stays, with state 2.
     */
    public void notifyFinish(boolean success, DownloadInfo info) {
        if (success) {
            dropTasks(info.key);
        }
        for (DownloadObserver observer : new ArrayList<>(observers)) {
            observer.onFinish(success, info);
        }
    }

    public void queryAsync(final ListCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DownloadInfo> result = dao.queryAll();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    public List<DownloadTask> getTasks() {
        List<DownloadTask> result = new ArrayList<>(tasks);
        Collections.sort(result);
        return result;
    }

    public List<DownloadInfo> getAllInfos() {
        return new ArrayList<>(infos);
    }

    /**
     * True while a download of this user is queued or running.
     */
    public boolean contains(String userId) {
        for (DownloadWorker worker : workers.values()) {
            DownloadInfo info = worker.info;
            if (info != null && info.userId.equals(userId) && (info.state == 5 || info.state == 1)) {
                return true;
            }
        }
        return false;
    }
}
