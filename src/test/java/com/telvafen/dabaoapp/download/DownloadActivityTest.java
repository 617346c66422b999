/*
 * Drives DownloadActivity under Robolectric through its two tabs, the recommended-games grid, and
 * each row's run, pause, resume, install, delete and open steps. Each test first seeds state,
 * either as DownloadManager tasks or as packages installed through Host. open() then builds the
 * activity. Because loading, downloads and broadcasts finish asynchronously, the test waits with
 * until() or idle() before it reads results. Results come from row holders, tab labels and the
 * activity's next started intent.
 */
package com.telvafen.dabaoapp.download;

import static com.telvafen.dabaoapp.Host.click;
import static com.telvafen.dabaoapp.Host.confirm;
import static com.telvafen.dabaoapp.Host.idle;
import static com.telvafen.dabaoapp.Host.info;
import static com.telvafen.dabaoapp.Host.row;
import static com.telvafen.dabaoapp.Host.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvafen.dabaoapp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

import app.push.DownloadDirs;
import app.push.DownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class DownloadActivityTest {
    ActivityController<DownloadActivity> controller;
    DownloadActivity activity;
    String dir;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        // Tasks go into the download directory of uid "1001", the same uid that task() passes to
        // createTask.
        dir = DownloadDirs.getDownloadDir(Host.app(), "1001");
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    void open() throws Exception {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.telvafen.dabaoapp");
        // setup() takes the activity through create, start, resume and visible, and idle(500)
        // gives the first network loads time to land.
        controller = Robolectric.buildActivity(DownloadActivity.class, launch).setup();
        activity = controller.get();
        idle(500);
    }

    void task(int id, String name, String packageName) {
        // build() only registers the task and does not start it, unlike the tests that chain
        // start(). The file asked for is name plus ".apk" under /apk/ on the CDN host.
        DownloadManager.getInstance().createTask(id, "http://cdn.portal.example/apk/" + name + ".apk", name + ".apk",
                packageName, "1001", dir).build();
    }

    TextView tab(int position) {
        // The label is the child at index 1 of the tab's LinearLayout view; its text carries the
        // list count and its typeface marks the selection.
        return (TextView) ((LinearLayout) activity.tabs.getTabAt(position).view).getChildAt(1);
    }

    String installed() {
        // Each call consumes one started intent, so every click that should launch something needs
        // its own call.
        return shadowOf(activity).getNextStartedActivity().getData().getPath();
    }

    @Test
    public void tabsCountTheirListsBoldTheSelectedOneAndSwitch() throws Exception {
        task(60, "starfall", "com.games.starfall");
        task(61, "deepsea", "com.games.deepsea");
        Host.install("com.games.blockfarm", 5, false);
        open();
        // The update count appears only after the version check returns, hence the wait: the
        // installed blockfarm at version 5 yields one update, while the download tab counts the
        // two unstarted tasks.
        until(() -> tab(1).getText().toString().equals("游戏更新(1)"));
        assertEquals("游戏下载(2)", tab(0).getText().toString());
        assertEquals(Typeface.BOLD, tab(0).getTypeface().getStyle());

        activity.tabs.getTabAt(1).select();
        idle(500);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(Typeface.BOLD, tab(1).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, tab(0).getTypeface().getStyle());

        // The back button finishes the activity.
        activity.btn_back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenTalksToTheFragmentsItShowsAndTheOldOnesLetGo() throws Exception {
        Host.install("com.games.blockfarm", 5, false);
        open();
        // The fragment and its loaded update are held from before recreate(), so the test can
        // check that the old fragment's listener is dropped from the dispatcher's observers.
        UpdateFragment old = (UpdateFragment) activity.tabItems.get(1).fragment;
        until(() -> old.tasks.size() == 1);
        activity = controller.recreate().get();
        idle(500);
        UpdateFragment updates = (UpdateFragment) activity.tabItems.get(1).fragment;
        assertTrue(updates.isAdded());
        assertFalse(DownloadManager.getInstance().dispatcher.observers.contains(old.taskListener));

        // A package-added broadcast for the updated game must reach the new fragment and empty its
        // update list.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.games.blockfarm")));
        idle(100);
        assertTrue(updates.tasks.isEmpty());
    }

    @Test
    public void recommendedGamesPageRoundAndAClickPostsTheGame() throws Exception {
        open();
        until(() -> activity.gridAdapter != null);
        // The grid shows four games per page; clicking refresh turns the page, and the first and
        // fourth subjects of shownGames are checked.
        assertEquals(4, activity.gridViewRec.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.lyDlRefresh.getVisibility());
        click(activity.lyDlRefresh);
        assertEquals("方块农场", activity.shownGames.get(0).getSubject());
        assertEquals("江湖王国", activity.shownGames.get(3).getSubject());

        idle(600);
        activity.gridViewRec.performItemClick(null, 0, 0);
        // The posted click event is seen through the EventBus log tag, and the click also finishes
        // the activity.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().anyMatch(log -> log.msg.equals("event_game_click=15")));
        assertTrue(activity.isFinishing());

        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so the
        // reopened activity's requests fail and the recommended section must hide; the old proxy
        // port is restored right after open().
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        open();
        System.setProperty("http.proxyPort", port);
        until(() -> activity.layoutRec.getVisibility() == View.GONE);
    }

    @Test
    public void anUpdateStartsPausesResumesInstallsAndGoesWithTheInstall() throws Exception {
        Host.install("com.games.blockfarm", 5, false);
        // tickMillis spaces out the served file chunks, so the download stays running long enough
        // to click through its states; setting it to 0 later lets it finish quickly.
        Host.backend.tickMillis = 100;
        open();
        UpdateFragment updates = (UpdateFragment) activity.tabItems.get(1).fragment;
        until(() -> updates.tasks.size() == 1);
        UpdateFragment.TaskViewHolder row = row(updates.taskRecycler, () -> 0);
        click(row.actionButton);
        // Each click of the action button moves the row on: state 1 after the first click, 4 after
        // the second, 2 after the third; the fourth click starts the install intent.
        until(() -> row.state == 1);
        click(row.actionButton);
        until(() -> row.state == 4);
        Host.backend.tickMillis = 0;
        click(row.actionButton);
        until(() -> row.state == 2);
        click(row.actionButton);
        assertTrue(installed().endsWith("/方块农场_vu"));

        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.games.blockfarm")));
        idle(100);
        assertTrue(updates.tasks.isEmpty());
    }

    @Test
    public void finishedUpdatesAreListedWithInstallAndDelete() throws Exception {
        // Both tasks are started at once and complete before the activity opens, so they appear in
        // the finished list rather than as running rows.
        DownloadManager.getInstance().createTask(71, "http://cdn.portal.example/apk/dragonfort.apk", "龙之要塞_vu",
                "com.games.dragonfort", "", dir).setSource("com.games.dragonfort").setExtras("//cdn.portal.example/icon/dragonfort.png").build().start();
        DownloadManager.getInstance().createTask(70, "http://cdn.portal.example/apk/blockfarm.apk", "方块农场_vu",
                "com.games.blockfarm", "", dir).setSource("com.games.blockfarm").setExtras("//cdn.portal.example/icon/blockfarm.png").build().start();
        until(() -> info("70").isCompleted() && info("71").isCompleted());
        // Installing blockfarm after the download makes its finished update show as the first row.
        Host.install("com.games.blockfarm", 5, false);
        open();
        UpdateFragment updates = (UpdateFragment) activity.tabItems.get(1).fragment;
        UpdateFragment.FinishedTaskViewHolder row = row(updates.finishedRecycler, () -> 0);
        assertEquals("方块农场", row.name.getText().toString());
        click(row.actionButton);
        assertTrue(installed().endsWith("/方块农场_vu"));

        // Each delete needs confirm() on the dialog; the second delete re-reads row 0 because the
        // list has shifted. After both deletes the tasks are gone from DownloadManager.
        click(row.closeButton);
        confirm();
        click(((UpdateFragment.FinishedTaskViewHolder) row(updates.finishedRecycler, () -> 0)).closeButton);
        confirm();
        assertTrue(updates.finishedList.isEmpty());
        assertNull(info("70"));
        assertNull(info("71"));
        assertTrue(updates.tasks.isEmpty());
    }

    @Test
    public void theDownloadTabRunsDeletesInstallsAndOpens() throws Exception {
        task(60, "starfall", "com.games.starfall");
        task(61, "deepsea", "com.games.deepsea");
        Host.backend.tickMillis = 100;
        open();
        DownloadFragment downloads = (DownloadFragment) activity.tabItems.get(0).fragment;
        // Deleting row 1 removes that task, and the tab label drops to a count of 1.
        click(((DownloadAdapter.DownloadViewHolder) row(downloads.taskRecycler, () -> 1)).itemView.findViewById(com.telvafen.dabaoapp.R.id.download_close));
        confirm();
        assertNull(info("61.apk"));
        assertEquals("游戏下载(1)", tab(0).getText().toString());

        DownloadAdapter.DownloadViewHolder running = row(downloads.taskRecycler, () -> 0);
        click(running.progressButton);
        until(() -> running.status == 1);
        click(running.progressButton);
        until(() -> running.status == 4);
        // Worked example: lastBytes is 0 and lastTime is 60 s back, so 120 MiB over 60 s gives 2
        // MiB per second, shown as "2.0M/S".
        running.lastBytes = 0;
        running.lastTime = System.currentTimeMillis() - 60000;
        running.onProgress(running.taskKey, 120 * 1024 * 1024, 200 * 1024 * 1024);
        assertEquals("2.0M/S", running.statusText.getText().toString());
        Host.backend.tickMillis = 0;
        click(running.progressButton);
        until(() -> downloads.finishedList.size() == 1);
        // Once the only remaining task finishes, the download tab label loses its count.
        assertEquals("游戏下载", tab(0).getText().toString());

        FinishedAdapter.FinishedViewHolder done = row(downloads.finishedRecycler, () -> 0);
        assertEquals("安装", done.processButton.getText().toString());
        click(done.processButton);
        assertTrue(installed().endsWith("/1001/starfall.apk"));

        // After the game is installed and the broadcast arrives, the same finished row switches
        // its button from install to open, and a click launches the package.
        Host.install("com.games.starfall", 3, true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.games.starfall")));
        FinishedAdapter.FinishedViewHolder open = row(downloads.finishedRecycler, () -> 0);
        assertEquals("打开", open.processButton.getText().toString());
        click(open.processButton);
        assertEquals("com.games.starfall", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
