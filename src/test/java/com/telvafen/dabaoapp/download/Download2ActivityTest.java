/*
 * Drives Download2Activity for user 1001 against the Backend's seeded records and checks that its
 * running, finished and installed lists stay in step with the server records and the download
 * manager. open builds the screen and waits for the download header to show text. status reads a
 * record's server status, at and running find an id's position in a list, and finished waits until
 * records 101 and 102 are in the finished list. Host.click keeps clicks from counting as fast
 * ones, and Host.confirm answers the latest dialog.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.telvafen.dabaoapp.Host;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.bean.DownloadActBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.push.DownloadManager;
import app.push.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class Download2ActivityTest {
    Download2Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    void open() throws Exception {
        // uid and token are the extras Download2Activity.start puts on the intent.
        Intent intent = new Intent(Host.app(), Download2Activity.class).putExtra("uid", "1001").putExtra("token", "t1001");
        activity = Robolectric.buildActivity(Download2Activity.class, intent).setup().get();
        // Waits until the download header has text; each test waits separately for anything that
        // arrives later.
        until(() -> activity.downloadTextView.length() > 0);
    }

    /**
     * Reads the live backend record, so it reflects the status updates the activity has sent.
     */
    static int status(int id) {
        return Host.record(id).get("status").getAsInt();
    }

    /**
     * Position of id in the list, or -1 when it is absent.
     */
    static int at(List<DownloadActBean> beans, int id) {
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same lookup over the running tasks, matched by downloadId.
     */
    int running(int id) {
        for (int i = 0; i < activity.downloadingTasks.size(); i++) {
            if (activity.downloadingTasks.get(i).downloadId == id) {
                return i;
            }
        }
        return -1;
    }

    void finished() throws Exception {
        // The state several tests start from: both 101 and 102 have reached the finished list.
        until(() -> at(activity.finishedList, 101) >= 0 && at(activity.finishedList, 102) >= 0);
    }

    @Test
    public void opensTheUsersListsInStepWithTheServer() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        String dir = app.push.DownloadDirs.getDownloadDir(Host.app(), "1001");
        // Task 300 is complete before the screen opens, so it exists only locally and still has to
        // show in the finished list.
        DownloadTask done = manager.createTask(300, "http://cdn.portal.example/apk/deepsea.apk", "深海探险.apk", "com.games.deepsea", "1001", dir).build();
        done.start();
        until(() -> info("300.apk").isCompleted());
        // 301 and 302 are created but not started; 302 belongs to user 2002, and neither appears
        // among the running downloads, which hold only 102.
        manager.createTask(301, "http://cdn.portal.example/apk/x.apk", "更新_vu", "com.games.x", "1001", dir).build();
        manager.createTask(302, "http://cdn.portal.example/apk/y.apk", "别人.apk", "com.games.y", "2002", dir).build();
        // 101 has a local task, yet with com.games.starfall installed it ends in the installed
        // list with server status 3.
        manager.createTask(101, "http://cdn.portal.example/apk/starfall.apk", "星落传说.apk", "com.games.starfall", "1001", dir).build();
        // Status 6 on 102 comes back as 1 once the screen opens, and 102 is then the one running
        // download.
        Host.record(102).addProperty("status", 6);
        Host.install("com.games.starfall", 3, false);
        open();

        until(() -> status(101) == 3 && status(102) == 1);
        assertEquals(1, activity.downloadingTasks.size());
        assertEquals(102, activity.downloadingTasks.get(0).downloadId);
        assertTrue(at(activity.installList, 101) >= 0 && at(activity.installList, 104) >= 0);
        assertTrue(at(activity.finishedList, 103) >= 0 && at(activity.finishedList, 300) >= 0);
        // The counts in the headers follow the list sizes: one running, two finished.
        assertEquals("正在下载（1）", activity.downloadTextView.getText().toString());
        assertEquals("待安装（2）", activity.finishedTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.installLayout.getVisibility());
    }

    @Test
    public void aRowPausesResumesShowsProgressAndFinishesIntoPendingInstall() throws Exception {
        // Slow enough that 102 is still running when its button is clicked.
        Host.backend.tickMillis = 100;
        open();
        until(() -> running(102) >= 0 && info("102.apk").state == 1);
        // Looks up the holder at 102's current position after a layout pass.
        DownloadAdapter.DownloadViewHolder row = row(activity.downloadRecycler, () -> running(102));
        until(() -> row.progressText.length() > 0);
        // The first click pauses: the row's status becomes 4 and the server record's becomes 6.
        click(row.progressButton);
        until(() -> row.status == 4 && status(102) == 6);
        assertEquals("暂停下载", row.statusText.getText().toString());
        Host.backend.tickMillis = 0;

        // With the backend at full speed again, the second click resumes, and the download ends in
        // the finished list with server status 2.
        click(row.progressButton);
        until(() -> at(activity.finishedList, 102) >= 0 && status(102) == 2);
        assertEquals(-1, running(102));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // getLatestDialog gives the most recent prompt, which may belong to either of the two
        // downloads finishing here, so both game names are accepted.
        assertTrue(message.getText().toString().matches("要安装(江湖王国|星落传说)吗"));
        confirm();
        // Confirming starts an install intent with the APK MIME type, pointing at a file that
        // exists.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).exists());
    }

    @Test
    public void aFailedRowStartsAgainOnAClickAndDeletesAfterAsking() throws Exception {
        // Record 105 points at a file the backend does not serve, so its download fails and its
        // status becomes 5.
        Host.backend.records.add(JsonParser.parseString("{id:105, uid:1001, gameid:17, path:'http://cdn.portal.example/apk/gone.apk',"
                + " package_name:'com.games.gone', status:1, subject:'失落之城', game_mobile_icon:''}"));
        open();
        until(() -> running(105) >= 0 && status(105) == 5);
        DownloadAdapter.DownloadViewHolder row = row(activity.downloadRecycler, () -> running(105));
        assertEquals("下载失败", row.statusText.getText().toString());

        // Reset to 1 so the next wait can see the retry fail and report 5 again.
        Host.record(105).addProperty("status", 1);
        click(row.progressButton);
        until(() -> status(105) == 5);

        // The other downloads finish first; the row is then fetched again, since its position may
        // have moved.
        finished();
        row = row(activity.downloadRecycler, () -> running(105));
        // Close asks first; once confirmed, the task, its info and then the server record are
        // removed.
        click(row.itemView.findViewById(R.id.download_close));
        confirm();
        // A click on the old holder after the removal brings nothing back: 105 stays out of the
        // running list.
        click(row.progressButton);
        assertEquals(-1, running(105));
        assertNull(info("105.apk"));
        until(() -> Host.record(105) == null);
    }

    @Test
    public void pauseAllAndStartAllFollowTheUsersDownloads() throws Exception {
        Host.backend.tickMillis = 100;
        open();
        until(() -> info("101.apk").state == 1 && info("102.apk").state == 1);
        // The label is compared before and after, as the downloads go from running to paused.
        assertEquals("全部暂停", activity.pauseButton.getText().toString());
        click(activity.pauseButton);
        // Pausing all sets both server records to 6 and both local infos to 4.
        until(() -> status(101) == 6 && status(102) == 6 && info("101.apk").state == 4 && info("102.apk").state == 4);
        // Runs any label update still posted to the looper before the label is read.
        idle(100);
        assertEquals("全部开始", activity.pauseButton.getText().toString());

        click(activity.pauseButton);
        // Starting all sets both records back to 1 and restores the first label.
        until(() -> activity.pauseButton.getText().toString().equals("全部暂停") && status(101) == 1 && status(102) == 1);
    }

    @Test
    public void pendingInstallHandsOverTheFileFindsItMovedOrDownloadsItAgain() throws Exception {
        open();
        finished();
        idle(1000);
        FinishedAdapter.FinishedViewHolder river = row(activity.finishedRecycler, () -> at(activity.finishedList, 102));
        click(river.processButton);
        // The install intent points at the file in the user's folder named after the game.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("/1001/江湖王国.apk"));

        File moved = new File(activity.downloadDir, "moved");
        moved.mkdirs();
        // Moves 101's APK into a subfolder; the row still has to find it there and hand over the
        // new path.
        Files.move(new File(activity.downloadDir, "星落传说.apk").toPath(), new File(moved, "星落传说.apk").toPath());
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> at(activity.finishedList, 101))).processButton);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("/moved/星落传说.apk"));

        // 103 has no file at all, so the click shows a toast and downloads it again, with server
        // status back to 1.
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> at(activity.finishedList, 103))).processButton);
        assertTrue(ShadowToast.showedToast("文件不存在或损坏，已重新下载"));
        until(() -> running(103) >= 0 && status(103) == 1);
    }

    @Test
    public void aDeletedPendingInstallLeavesTheNextOneWithItsOwnFile() throws Exception {
        open();
        finished();
        idle(1000);
        // Row 0 is the one deleted, and whichever of 101 and 102 it is not is the one kept.
        int kept = activity.finishedList.get(0).getId() == 101 ? 102 : 101;
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> 0)).close);
        confirm();
        // The kept row must open its own APK, not the deleted one's: 101 maps to one file name and
        // 102 to the other.
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> at(activity.finishedList, kept))).processButton);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertTrue(install.getData().getPath().endsWith(kept == 101 ? "/星落传说.apk" : "/江湖王国.apk"));
    }

    @Test
    public void pendingInstallMovesAnInstalledAppAndDeletesAfterAsking() throws Exception {
        open();
        finished();
        idle(1000);
        // With riverkingdom installed and launchable, the click on 102 moves it to the installed
        // list with status 3.
        Host.install("com.games.riverkingdom", 5, true);
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> at(activity.finishedList, 102))).processButton);
        until(() -> at(activity.installList, 102) >= 0 && status(102) == 3);
        assertEquals(-1, at(activity.finishedList, 102));

        idle(1000);
        // Deleting 101 from the finished list removes its local info at once and the server record
        // a little later.
        click(((FinishedAdapter.FinishedViewHolder) row(activity.finishedRecycler, () -> at(activity.finishedList, 101))).close);
        confirm();
        assertEquals(-1, at(activity.finishedList, 101));
        assertNull(info("101.apk"));
        until(() -> Host.record(101) == null);
    }

    @Test
    public void theInstalledListOpensDownloadsAgainOrShowsARefusal() throws Exception {
        // dragonfort is installed and launchable, so 104's button starts that package.
        Host.install("com.games.dragonfort", 4, true);
        Host.record(103).addProperty("status", 3);
        open();
        click(((InstallAdapter.InstallViewHolder) row(activity.installRecycler, () -> at(activity.installList, 104))).processButton);
        assertEquals("com.games.dragonfort", shadowOf(activity).getNextStartedActivity().getPackage());

        // Under another uid the server refuses the restart; the row stays in the installed list
        // and a toast shows the refusal.
        Host.record(103).addProperty("uid", 2002);
        click(((InstallAdapter.InstallViewHolder) row(activity.installRecycler, () -> at(activity.installList, 103))).processButton);
        until(() -> "没有这条下载记录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(at(activity.installList, 103) >= 0);

        // Back under 1001 the same click restarts the download and moves 103 to the running list.
        Host.record(103).addProperty("uid", 1001);
        click(((InstallAdapter.InstallViewHolder) row(activity.installRecycler, () -> at(activity.installList, 103))).processButton);
        until(() -> running(103) >= 0 && status(103) == 1);
        assertEquals(-1, at(activity.installList, 103));
    }

    @Test
    public void anInstalledRowBoundAgainShowsOnlyItsItemsTagsAndIcon() throws Exception {
        open();
        until(() -> at(activity.installList, 104) >= 0);
        InstallAdapter.InstallViewHolder row = row(activity.installRecycler, () -> 0);
        // On first bind the record's custom tag shows in the second tag view.
        assertEquals("塔防", row.tag2.getText().toString());
        idle(1000);
        // As Glide leaves a loaded icon.
        row.icon.setImageDrawable(new ColorDrawable(Color.RED));
        // Clearing custom_tag and the icon URL, then refreshing, binds the same holder again;
        // nothing from the first bind may remain on it.
        Host.record(104).addProperty("custom_tag", "");
        Host.record(104).addProperty("game_mobile_icon", "");
        activity.refreshList();
        // With custom_tag empty, the remaining tag now shows in the first tag view.
        until(() -> row.tag1.getText().toString().equals("塔防"));
        // The holder is reused, which is why leftovers from the first bind could show.
        assertSame(row, row(activity.installRecycler, () -> 0));
        assertEquals("", row.tag2.getText().toString());
        assertNull(row.icon.getDrawable());
    }

    @Test
    public void packageBroadcastsMoveAPendingEntryAndMarkAnUninstall() throws Exception {
        open();
        // A package-added broadcast for skyracer moves 103 from the finished list to the installed
        // list with status 3.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.games.skyracer")));
        until(() -> at(activity.installList, 103) >= 0 && status(103) == 3);
        assertEquals(-1, at(activity.finishedList, 103));

        // Removing dragonfort marks 104 with status 4, both on the server and in the list, where
        // the entry stays.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.games.dragonfort")));
        until(() -> status(104) == 4);
        assertEquals(4, activity.installList.get(at(activity.installList, 104)).getStatus());
    }

    @Test
    public void moreReturnsTheMyGamesPageAndBackCloses() throws Exception {
        open();
        // More sets RESULT_OK with a go2url extra and finishes the screen.
        click(activity.moreTextView);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/mygames?current=2", shadowOf(activity).getResultIntent().getStringExtra("go2url"));
        assertTrue(activity.isFinishing());
    }
}
