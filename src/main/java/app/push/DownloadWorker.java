/*
 * Runs one download on an executor thread, streaming the url into the file at path/name. When a
 * length is already known, it resumes from the saved byte offset with an HTTP Range request. State
 * and progress are kept in the shared DownloadInfo. setState and updateProgress write them, then
 * post notifiers to the dispatcher's handler, which inform the listeners and the dispatcher. Every
 * worker shares one lock on the DownloadWorker class, which guards the listener lists and release.
 * enqueue submits the worker, and run calls prepare and then downloads. release nulls dispatcher
 * and info, so it must be the worker's last step.
 */
package app.push;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadWorker implements Runnable {
    public DownloadDispatcher dispatcher;
    public DownloadInfo info;
    public List<TaskListener> listeners;

    /**
     * Set from other threads and checked by the download loop, which stops after the current
     * buffer.
     */
    public boolean paused;
    public boolean cancelled;
    /**
     * Submitted to the executor and not yet run.
     */
    public volatile boolean queued;

    public DownloadWorker(DownloadDispatcher dispatcher, DownloadInfo info) {
        this.dispatcher = dispatcher;
        this.info = info;
        this.listeners = new ArrayList<>();
    }

    public void addListener(TaskListener listener) {
        synchronized (DownloadWorker.class) {
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            // A new listener is told the current state at once, before it joins the list.
            listener.onStateChanged(info.key, info.state);
            listeners.add(listener);
        }
    }

    public final void release() {
        // Under the listeners' lock: a cancel releases on the worker thread, while a notifier may
        // be telling the listeners on the main thread.
        synchronized (DownloadWorker.class) {
            listeners.clear();
            // A notifier still queued would read the nulled info.
            dispatcher.handler.removeCallbacks(progressNotifier);
            dispatcher.handler.removeCallbacks(stateNotifier);
            // After these assignments, any call that reads dispatcher or info throws.
            dispatcher = null;
            info = null;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void start() {
        enqueue();
    }

    /**
     * True only in state 1, started.
     */
    public boolean isStarting() {
        return 1 == info.state;
    }

    /**
     * Removing before posting merges bursts of updates: at most one progress notification is
     * pending, and it reads the latest lengths when it runs.
     */
    public final void updateProgress(long finishedLength, long contentLength) {
        info.finishedLength = finishedLength;
        info.contentLength = contentLength;

        dispatcher.handler.removeCallbacks(progressNotifier);
        dispatcher.handler.post(progressNotifier);
    }

    public final void setState(int state, final boolean syncToDb) {
        info.state = state;
        if (syncToDb) {
            // The state is saved to the database only when syncToDb is set.
            dispatcher.dao.update(info);
        }
        dispatcher.handler.removeCallbacks(stateNotifier);
        dispatcher.handler.post(stateNotifier);
    }

    /**
     * Only a queued worker (state 5) switches to paused at once. A running worker sees the flag in
     * its loop and sets state 4 itself.
     */
    public void pause() {
        paused = true;
        if (info.state != 5) {
            return;
        }
        setState(4, false);
    }

    /**
     * Returns true when run should go on to download. A cancelled worker is released. A paused
     * worker is saved as state 4, by insert or update depending on whether its key exists.
     * Otherwise it marks state 1, posts progress, calls the prepare callbacks and inserts the
     * record if it is new.
     */
    public final boolean prepare() {
        if (cancelled) {
            release();
            return false;
        } else if (paused) {
            setState(4, false);
            if (!dispatcher.dao.exists(info)) {
                dispatcher.dao.insert(info);
            } else {
                dispatcher.dao.update(info);
            }
            return false;
        }
        setState(1, false);
        updateProgress(info.finishedLength, info.contentLength);

        // The dispatcher's callback list may be null, in which case no callbacks run.
        List<DownloadManager.PrepareCallback> callbacks = dispatcher.prepareCallbacks;
        if (callbacks != null) {
            for(DownloadManager.PrepareCallback callback : callbacks) {
                callback.onPrepare(info);
            }
        }
        if (!dispatcher.dao.exists(info)) {
            dispatcher.dao.insert(info);
        }
        return true;
    }

    public void removeListener(TaskListener listener) {
        synchronized (DownloadWorker.class) {
            if (listener == null || !listeners.contains(listener)) {
                return;
            }
            listeners.remove(listener);
        }
    }

    /**
     * Ignored while in state 1. Otherwise the state becomes 5 and the pause flag clears, so a
     * paused worker can start again.
     */
    public void enqueue() {
        if (isStarting()) {
            return;
        }
        setState(5, false);
        this.paused = false;

        // A worker still waiting in the queue runs once; the flags it reads then are the latest.
        if (!queued) {
            queued = true;
            dispatcher.executor.submit(this);
        }
    }

    @Override
    public void run() {
        // Cleared first, so an enqueue that arrives during this run submits the worker again.
        queued = false;
        if (!prepare()) {
            return;
        }
        long start = info.finishedLength;
        long end = info.contentLength;
        // Already complete from an earlier run, for example finished and content both 1000. It is
        // marked finished without making a request.
        if (start == end && start > 0) {
            setState(2, true);
            return;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        final int BUFFER_SIZE = 1024 * 8;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setAllowUserInteraction(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            // Resume path: with start 500 and end 1000 the header is bytes=500-1000. Otherwise the
            // length comes from the response, with a fallback to the Content-Length header when
            // the getter returns -1. If that header is missing too, parsing throws and the catch
            // sets state 3.
            if (start != 0 && end > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            } else {
                end = conn.getContentLength();
                if (end == -1) {
                    end = Long.parseLong(conn.getHeaderField("Content-Length"));
                }
            }
            int code = conn.getResponseCode();
            // A server that ignores the range answers 200 with the whole file, written from 0.
            if (code == 200) {
                start = 0;
            }
            // Any other response code, or no positive length, counts as a failure and sets state
            // 3.
            if (end > 0 && (code == 200 || code == 206)) {
                is = conn.getInputStream();
                File dirFile = new File(info.path);
                if (!dirFile.exists()) {
                    //if dir doesn't exists then mkdir it.
                    dirFile.mkdirs();
                }

                File file = new File(info.path, info.name);
                //random access file
                raf = new RandomAccessFile(file, "rw");
                // A 206 resumes writing at the saved offset and keeps the bytes already on disk
                // before it.
                raf.seek(start);

                long current = start;
                int len;
                long count = 0;
                while (!cancelled && !paused && (len = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    current = current + len;
                    updateProgress(current, end);
                    count = count + len;
                    // Every 128 KiB written, the file is synced to disk and the progress saved. A
                    // later resume then starts from a saved offset at most that far behind.
                    if (count >= 1024 * 128) {
                        raf.getFD().sync();
                        dispatcher.dao.update(info);
                        count = 0;
                    }
                }
                conn.disconnect();
                // The loop ends on a flag or at the end of the stream; when both flags are set,
                // cancelled wins over paused.
                if (cancelled) {//if download task is cancelled
                    Logger.logError("下载器：删除下载" + info.name + "," + info.packageName);
                    release();
                } else if (paused) {//if download task is paused
                    Logger.logError("下载器：暂停下载" + info.name + "," + info.packageName);
                    setState(4, true);
                } else {//download task finished.
                    Logger.logError("下载器：下载完成" + info.name + "," + info.packageName);
                    // finishTime is set only when the download succeeds.
                    info.finishTime = System.currentTimeMillis();
                    setState(2, true);
                }
            } else {
                Logger.logError("下载器：下载失败，服务器返回错误，responseCode:" + code + "," + info.name + "," + info.packageName);
                setState(3, true);
            }
        } catch (Exception e) {
            Logger.logError("下载器：下载出问题了，Exception:" + e.getMessage() + "," + info.name + "," + info.packageName);
            setState(3, true);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs on the handler's thread. It tells the listeners first, then the dispatcher. State 2
     * also releases the worker, after the dispatcher has been told.
     */
    public Runnable stateNotifier = new Runnable() {
        @Override
        public void run() {
            synchronized (DownloadWorker.class) {
                // A copy, as a listener may drop itself from the list while it is told.
                for (TaskListener l : new ArrayList<>(listeners)) {
                    l.onStateChanged(info.key, info.state);
                }
            }
            // states: 1 started, 2 finished, 3 error, 4 paused, 5 queued
            switch (info.state) {
                // Both pause and error reach the observers as an unsuccessful finish.
                case 3:
                case 4:
                    dispatcher.notifyFinish(false, info);
                    break;
                case 2:
                    dispatcher.notifyFinish(true, info);
                    release();
                    break;
                case 1:
                    dispatcher.notifyStart(info);
                    break;
            }
        }
    };

    /**
     * Iterates the live list under the same lock that guards addListener and removeListener.
     */
    public Runnable progressNotifier = new Runnable() {
        @Override
        public void run() {
            synchronized (DownloadWorker.class) {
                for (TaskListener l : listeners) {
                    l.onProgress(info.key, info.finishedLength, info.contentLength);
                }
            }
        }
    };

}
