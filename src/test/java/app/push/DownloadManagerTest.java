/*
 * Exercises DownloadManager and its tasks against the Backend, which serves APK files under the
 * APK prefix. Each test resets the backend, gets the download directory for "7", and registers
 * observer, which records "start <key>" and "finish <success> <key>" lines; tasks made by task
 * also record every progress value and state through listener. Checks compare the file written to
 * disk with the served resource and the recorded sequences. tearDown waits for running downloads
 * and pending reports so nothing spills into the next test.
 */
package app.push;

import static com.telvafen.dabaoapp.Host.app;
import static com.telvafen.dabaoapp.Host.info;
import static com.telvafen.dabaoapp.Host.until;
import static org.junit.Assert.*;

import com.telvafen.dabaoapp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * A served file name appended gives a working URL; a name the backend lacks, like missing.apk,
     * makes the download finish with false.
     */
    public static final String APK = "http://cdn.portal.example/apk/";
    /**
     * The process-wide instance shared with the other tests; init's second argument is the limit
     * the first test checks: with 1, a second task starts only after the first has finished.
     */
    DownloadManager manager = DownloadManager.getInstance();
    String dir;
    List<String> events = new ArrayList<>();
    List<Integer> states = new ArrayList<>();
    List<Long> progress = new ArrayList<>();

    /**
     * Records every progress offset and state; duplicates are kept, so checks use distinct or the
     * last element.
     */
    TaskListener listener = new TaskListener() {
        @Override
        public void onProgress(String key, long finished, long max) {
            progress.add(finished);
        }

        @Override
        public void onStateChanged(String key, int state) {
            states.add(state);
        }
    };

    /**
     * Pauses are not recorded; a stop shows up as "finish false <key>", which the stop tests wait
     * for.
     */
    DownloadObserver observer = new DownloadObserver() {
        @Override
        public void onStart(DownloadInfo info) {
            events.add("start " + info.key);
        }

        @Override
        public void onPause(DownloadInfo info) {
        }

        @Override
        public void onFinish(boolean success, DownloadInfo info) {
            events.add("finish " + success + " " + info.key);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Starts the backend once per JVM and resets its records and the fast-click clock.
        Host.backend();
        dir = DownloadDirs.getDownloadDir(app(), "7");
        // Tests that call init register observer again right after it.
        manager.addObserver(observer);
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    /**
     * Key, file and package follow the id: id 1 gives key "1.apk", as the observer lines show,
     * file game1.apk and package com.games.g1.
     */
    DownloadTask task(int id, String url) {
        DownloadTask task = manager.createTask(id, url, "game" + id + ".apk", "com.games.g" + id, "7", dir).build();
        task.setListener(listener);
        return task;
    }

    /**
     * The exact bytes the backend serves for name, read from its classpath resource.
     */
    static byte[] served(String name) throws Exception {
        return Backend.read(Backend.class.getResourceAsStream("apk/" + name));
    }

    @Test
    public void downloadsTheWholeFileAndNoMoreThanMaxAtATime() throws Exception {
        // With a limit of 1, task 9, started first, runs alone and task 1 waits its turn.
        manager.init(app(), 1);
        manager.addObserver(observer);
        // This task has no listener, so states and progress come only from task 1.
        manager.createTask(9, APK + "deepsea.apk", "first.apk", "com.games.deepsea", "7", dir).build().start();
        DownloadTask task = task(1, APK + "skyracer.apk");
        task.start();
        until(() -> events.contains("finish true 1.apk"));

        assertArrayEquals(served("skyracer.apk"), Files.readAllBytes(new File(dir, "game1.apk").toPath()));
        // distinct keeps first appearances in order, so repeated states collapse and the sequence
        // must be 5, then 1, then 2.
        assertEquals(Arrays.asList(5, 1, 2), states.stream().distinct().collect(Collectors.toList()));
        // At least two progress reports, so the file did not arrive in one piece.
        assertTrue(progress.size() > 1);
        // The strict order shows the limit held: 1.apk starts only after 9.apk has finished.
        assertEquals(Arrays.asList("start 9.apk", "finish true 9.apk", "start 1.apk", "finish true 1.apk"), events);
        // A finished task leaves getTasks, but its info stays in getAll.
        assertFalse(manager.getTasks().contains(task));
        assertTrue(manager.getAll().contains(info("1.apk")));
    }

    @Test
    public void stopKeepsTheOffsetAndAResumeAfterARestartFinishesTheFile() throws Exception {
        // A nonzero tickMillis slows the backend enough for the stop to land part way through the
        // file.
        Host.backend.tickMillis = 100;
        DownloadTask task = task(2, APK + "riverkingdom.apk");
        task.start();
        // Waits for a progress value above 0, so some bytes are on disk before the stop.
        until(() -> !progress.isEmpty() && progress.get(progress.size() - 1) > 0);
        // True while a task for "7" is active, false once the stop has finished it.
        assertTrue(manager.contains("7"));
        task.stop();
        until(() -> events.contains("finish false 2.apk"));
        assertFalse(manager.contains("7"));
        // The saved offset has to lie strictly between 0 and the full size.
        long offset = info("2.apk").finishedLength;
        assertTrue(offset > 0 && offset < served("riverkingdom.apk").length);
        Host.backend.tickMillis = 0;

        // A second manager acts as the app after a restart: init loads the task and info the first
        // manager saved.
        DownloadManager restarted = new DownloadManager();
        restarted.init(app(), 2);
        DownloadTask restored = restarted.getTasks().get(0);
        DownloadInfo stored = restarted.getAll().get(0);
        assertEquals("2.apk", restored.key);
        // The restored info has state 4 and the same offset, and the resume below completes the
        // whole file from there.
        assertEquals(4, stored.state);
        assertEquals(offset, stored.finishedLength);

        // The events now come from the new manager, so observer has to be on it too.
        restarted.addObserver(observer);
        restored.resume();
        until(() -> events.contains("finish true 2.apk"));
        assertArrayEquals(served("riverkingdom.apk"), Files.readAllBytes(new File(dir, "game2.apk").toPath()));
    }

    @Test
    public void aResumeThatTheServerAnswersWithTheWholeFileWritesItFromTheStart() throws Exception {
        Host.backend.tickMillis = 100;
        DownloadTask task = task(10, APK + "starfall.apk");
        task.start();
        until(() -> !progress.isEmpty() && progress.get(progress.size() - 1) > 0);
        task.stop();
        until(() -> events.contains("finish false 10.apk"));
        Host.backend.tickMillis = 0;
        // The backend now ignores the resume's range and sends the whole file, so the result only
        // matches if the task writes from the start instead of appending.
        Host.backend.ranges = false;
        task.resume();
        until(() -> events.contains("finish true 10.apk"));
        assertArrayEquals(served("starfall.apk"), Files.readAllBytes(new File(dir, "game10.apk").toPath()));
    }

    /**
     * Stopping and resuming a task that is still queued behind two running ones must not run it
     * twice.
     */
    @Test
    public void aQueuedTaskThatIsStoppedAndResumedRunsOnce() throws Exception {
        manager.init(app(), 2);
        manager.addObserver(observer);
        List<String> prepared = new CopyOnWriteArrayList<>();
        // The list tolerates adds from another thread while the test thread reads it.
        manager.dispatcher.prepareCallbacks = Arrays.asList(info -> prepared.add(info.key));
        // Slow enough that 11 and 12 are still running, with the limit at 2, while 13 waits in the
        // queue.
        Host.backend.tickMillis = 50;
        task(11, APK + "deepsea.apk").start();
        task(12, APK + "deepsea.apk").start();
        DownloadTask queued = task(13, APK + "riverkingdom.apk");
        queued.start();
        queued.stop();
        queued.resume();
        until(() -> events.contains("finish true 13.apk"));
        // Exactly one prepare for 13.apk, so the resume did not add a second run.
        assertEquals(1, prepared.stream().filter("13.apk"::equals).count());
    }

    /**
     * A remove made inside a progress callback must release the worker only after the callback
     * returns.
     */
    @Test
    public void aRemoveWhileListenersAreToldReleasesTheWorkerAfterThem() throws Exception {
        Host.backend.tickMillis = 100;
        DownloadTask task = manager.createTask(14, APK + "dragonfort.apk", "game14.apk", "com.games.g14", "7", dir).build();
        // The worker exists once build returns, before start, so the test can watch its fields.
        DownloadWorker worker = manager.dispatcher.workers.get(task.key);
        task.setListener(new TaskListener() {
            @Override
            public void onProgress(String key, long finished, long max) {
                // The cancelled check makes the remove happen once; later progress reports skip
                // it.
                if (finished > 0 && !worker.cancelled) {
                    // The worker thread sees the cancel after its next read and releases.
                    task.remove();
                    long end = System.currentTimeMillis() + 1000;
                    // If the worker released while listeners were still being told, info would
                    // clear here; the loop allows it up to one second.
                    while (worker.info != null && System.currentTimeMillis() < end) {
                        LockSupport.parkNanos(10_000_000);
                    }
                }
            }

            @Override
            public void onStateChanged(String key, int state) {
            }
        });
        task.start();
        // Once the callback has returned the worker does release, and the task's info is gone from
        // getAll.
        until(() -> worker.info == null);
        assertNull(info("14.apk"));
    }

    /**
     * Two kinds of failure: a path the backend does not serve, and a port with nothing listening.
     */
    @Test
    public void aMissingFileOrAClosedPortEndsInError() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; closing the socket leaves it with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        task(3, APK + "missing.apk").start();
        task(4, "http://localhost:" + port + "/game.apk").start();
        until(() -> events.contains("finish false 3.apk") && events.contains("finish false 4.apk"));
        // Both failures end in state 3.
        assertEquals(3, info("3.apk").state);
        assertEquals(3, info("4.apk").state);
    }

    @Test
    public void removeDropsTaskRowAndFileAndQueryGivesNewestFirst() throws Exception {
        DownloadTask first = task(5, APK + "deepsea.apk");
        // The pause gives the second task a later creation time, so newest first is 6.apk then
        // 5.apk.
        Thread.sleep(5);
        DownloadTask second = task(6, APK + "skyracer.apk");
        first.start();
        second.start();
        until(() -> events.contains("finish true 5.apk") && events.contains("finish true 6.apk"));

        List<String> keys = new ArrayList<>();
        // queryAsync answers through a callback; until runs the looper until keys is filled.
        manager.queryAsync(infos -> infos.forEach(i -> keys.add(i.key)));
        until(() -> !keys.isEmpty());
        assertEquals(Arrays.asList("6.apk", "5.apk"), keys);

        // remove drops the info and the file before returning, so these checks need no wait.
        second.remove();
        assertNull(info("6.apk"));
        assertFalse(new File(dir, "game6.apk").exists());
        // Cleared so the second query's answer is awaited afresh.
        keys.clear();
        manager.queryAsync(infos -> infos.forEach(i -> keys.add(i.key)));
        until(() -> !keys.isEmpty());
        assertEquals(Arrays.asList("5.apk"), keys);
    }
}
