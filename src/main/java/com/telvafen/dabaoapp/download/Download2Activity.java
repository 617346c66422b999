/*
 * Shows one user's downloads in three lists: tasks still downloading, completed files waiting to
 * be installed, and installed apps. The lists are built from the local DownloadManager and checked
 * against the server list from StatRecorder. onCreate reads the user id and token, wires the three
 * adapters, registers the download observer and the package broadcast receiver, and each onResume
 * calls refreshList. The observer, the adapter callbacks and the receiver then move entries
 * between the lists, report status codes to the server and post EventBus tags for other screens.
 * finishedList and pendingTasks are filled in step so that equal indices describe the same
 * download, and updateViews must follow any list change to refresh counts and visibility.
 */
package com.telvafen.dabaoapp.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.bean.DownloadActBean;
import com.telvafen.dabaoapp.bean.DownloadListBean;

import common.app.core.StatRecorder;
import common.app.core.install.ApkInstaller;
import common.app.core.ui.dialog.ConfirmDialog2;
import common.app.core.util.ActivityUtils;
import common.app.core.util.FileUtils;
import common.app.core.util.HttpClient;
import common.app.core.util.ToastUtils;
import app.push.DownloadDirs;
import app.push.DownloadInfo;
import app.push.DownloadManager;
import app.push.DownloadObserver;
import app.push.DownloadTask;
import app.push.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class Download2Activity extends AppCompatActivity {

    /**
     * Shared singleton from DownloadManager.getInstance(), assigned in onCreate; downloadListener
     * is added to it there and removed in onDestroy.
     */
    public DownloadManager downloadManager;
    /**
     * Read from the "uid" and "token" extras in onCreate; every status report sends both, and
     * userId is compared with each task's and info's userId to keep other users' entries out of
     * the lists.
     */
    public String userId, token;
    /**
     * Created and registered by registerInstallReceiver; onDestroy unregisters it only when it is
     * non-null.
     */
    public InstallBroadcastReceiver installReceiver;
    /**
     * Backing list of downloadAdapter, holding only this user's tasks whose names lack "_vu"; it
     * is cleared and refilled, never reassigned, so the adapter keeps seeing the same instance.
     */
    public List<DownloadTask> downloadingTasks = new ArrayList<>();
    /**
     * Backing list of finishedAdapter; each entry is added together with the DownloadInfo at the
     * same index in pendingTasks, and position-based lookups in pendingTasks depend on that
     * pairing.
     */
    public List<DownloadActBean> finishedList = new ArrayList<>();
    /**
     * Completed local downloads waiting for installation, kept index-aligned with finishedList;
     * the receiver matches installed package names against it.
     */
    public List<DownloadInfo> pendingTasks = new ArrayList<>();
    /**
     * Per-user directory from DownloadDirs, set and created in onCreate; every task created here
     * writes into it, and onProcess searches it when a file is not at its recorded path.
     */
    public String downloadDir = "";

    /**
     * Opens the screen for a result with request code 2002; the caller receives RESULT_OK with a
     * "go2url" extra when the "more" text is tapped.
     */
    public static void start(Activity ctx, String userId, String token) {
        Intent intent = new Intent(ctx, Download2Activity.class);
        intent.putExtra("uid", userId);
        intent.putExtra("token", token);

        ctx.startActivityForResult(intent, 2002);
    }

    /**
     * Re-queues a download by sending status "1" to the server first. A response code of 0 only
     * shows the server message. Any other code removes the item from installList, and if it sits
     * in finishedList, drops its completed local files and starts a new task. refreshList then
     * re-reads everything.
     */
    public void restartDownload(final String uid, final String token, final int downloadId, String path, final String subject, String icon, final String packageName) {
        // Nothing local changes until the server answers; onError only shows the error text.
        StatRecorder.updateRecord(uid, token, downloadId, "1", new HttpClient.HttpCallback() {

            @Override
            public void onError(String e) {
                ToastUtils.showToast(Download2Activity.this, e);
            }

            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject jObj = new JSONObject(json);
                    int code = jObj.optInt("code");
                    String message = jObj.optString("message");
                    if (code == 0) {
                        ToastUtils.showToast(Download2Activity.this, message);
                    } else {
                        // Tells subscribers of the resume tag that this package is downloading
                        // again.
                        EventBus.getDefault().post(packageName, "EVENT_TAG_DL_PAUSE_RESUME");
                        Logger.log("重新下载记录更新成功" + json);
                        ToastUtils.showToast(Download2Activity.this, subject + ",已添加到下载列表");

                        // Only the first entry with this id is removed; the break keeps index i
                        // valid for notifyItemRemoved.
                        for (int i = 0; i < installList.size(); i++) {
                            DownloadActBean act = installList.get(i);
                            if (act.getId() == downloadId) {
                                installList.remove(act);
                                installAdapter.notifyItemRemoved(i);

                                updateViews();
                                break;
                            }
                        }

                        // A new task is built here only for entries found in finishedList. An
                        // entry that was only in installList is picked up by refreshList: the
                        // server now lists it as downloading, no local task has its id, so the
                        // reconciliation there creates and starts one.
                        for (int i = 0; i < finishedList.size(); i++) {
                            DownloadActBean act = finishedList.get(i);
                            if (act.getId() != downloadId) {
                                continue;
                            }

                            finishedList.remove(act);
                            finishedAdapter.notifyItemRemoved(i);

                            // Every completed local file with this id is dropped from the manager
                            // so the new task does not sit beside an old finished copy.
                            for (DownloadInfo tInfo : pendingTasks) {
                                if (tInfo.downloadId == act.getId()) {
                                    DownloadManager.getInstance().remove(tInfo);
                                }
                            }
                            // Arguments are the id, the download URL, the subject as file name,
                            // the package name, the uid as a string and the per-user directory.
                            DownloadTask.Builder builder = DownloadManager.getInstance()
                                    .createTask(act.getId(),
                                            act.getPath(),
                                            act.getSubject(),
                                            act.getPackage_name(),
                                            "" + act.getUid(), downloadDir);
                            // The source is the package name; EventBus posts elsewhere use
                            // task.source, so subscribers receive the package name.
                            builder.setSource(act.getPackage_name());
                            builder.setExtras(act.getGame_mobile_icon());
                            DownloadTask task = builder.build();
                            task.start();

                            updateViews();
                            break;
                        }
                        Download2Activity.this.refreshList();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(Download2Activity.this, subject + ",创建下载任务失败");

                }
            }
        });
    }

    /**
     * Rebuilds all four lists in two phases. The first runs at once from local manager state,
     * removing and reporting anything already installed. The second runs after delayTime, fetches
     * the server list and merges it in: it starts missing downloads, adds server-known waiting
     * items and moves one installed item to installList. The adapters are refreshed after both
     * phases.
     */
    public void refreshList() {
        //清除数据
        downloadingTasks.clear();
        pendingTasks.clear();
        finishedList.clear();
        installList.clear();
        // Default delay of 100 ms, raised to 1000 ms when either loop below sent an installed
        // ("3") report, so the server list is requested later in that case.
        int delayTime = 100;

        //更新状态
        final List<DownloadTask> tasks = downloadManager.getTasks();
        for (DownloadTask task : tasks) {
            // Tasks whose package is already on the device are removed from the manager and
            // reported as status "3"; they go into no list in this phase.
            if (ActivityUtils.isInstalled(Download2Activity.this, task.packageName)) { //已安装
                task.remove();
                StatRecorder.recordStatus(userId, token, task.downloadId, "3");
                delayTime = 1000;
            } else { //正在下载列表的文件
                if (task.name.contains("_vu") || !userId.equals(task.userId)) { //不同用户
                    continue;
                }
                downloadingTasks.add(task);
            }
        }

        // getAll also returns finished infos; only completed ones for this user become
        // waiting-to-install entries.
        final List<DownloadInfo> infos = downloadManager.getAll();
        for (DownloadInfo info : infos) {

            if (!info.isCompleted()) { //待安装的文件
                continue;
            }
            if (ActivityUtils.isInstalled(Download2Activity.this, info.packageName)) { //已安装
                StatRecorder.recordStatus(userId, token, info.downloadId, "3");
                DownloadManager.getInstance().remove(info);
                delayTime = 1000;
            } else {
                if (info.name.contains("_vu") || !userId.equals(info.userId)) {
                    continue;
                }
                pendingTasks.add(info);
                // The info and its display bean are appended together, keeping pendingTasks and
                // finishedList index-aligned; the bean's label is "待安装".
                finishedList.add(new DownloadActBean(info.downloadId, Integer.parseInt(info.userId), -1,
                        info.url, info.packageName, 3,
                        -1, "", "", info.name, "待安装", info.extras, info.createTime));
            }

        }

        // The lists were rebuilt from the manager: the lists on screen follow them until the
        // server's answer.
        downloadAdapter.notifyDataSetChanged();
        finishedAdapter.notifyDataSetChanged();
        installAdapter.notifyDataSetChanged();

        // Handler() binds to the calling thread's Looper, so the server request starts on that
        // thread after delayTime milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 更新下载列表
                StatRecorder.getDownloadList(userId, token, new HttpClient.HttpCallback() {
                    @Override
                    public void onError(String e) {
                        Logger.log("获取download/list失败：" + e);
                    }

                    @Override
                    public void onSuccess(String json) {
                        Logger.log("获取download/list成功：" + json);

                        Gson gson = new Gson();
                        try {
                            DownloadListBean response = gson.fromJson(json, DownloadListBean.class);
                            // An empty or missing response leaves the phase-one lists in place;
                            // the return still runs the finally block, which notifies the adapters
                            // and calls updateViews.
                            if (response == null || response.getResponse() == null || response.getResponse().size() <= 0) {
                                return;
                            }
                            List<DownloadActBean> responseList = response.getResponse();

                            //1.正在下载队列
                            for (int i = 0; i < downloadingTasks.size(); i++) {
                                DownloadTask task = downloadingTasks.get(i);
                                for (int j = 0; j < responseList.size(); j++) {
                                    DownloadActBean bean = responseList.get(j);
                                    if (task.downloadId == bean.getId()) {
                                        bean.setStatus(1);
                                    }
                                }
                            }

                            //2.带安装列表
                            for (int i = 0; i < pendingTasks.size(); i++) {
                                DownloadInfo info = pendingTasks.get(i);
                                for (int j = 0; j < responseList.size(); j++) {
                                    DownloadActBean bean = responseList.get(j);
                                    if (info.downloadId == bean.getId()) {
                                        bean.setStatus(2);
                                    }
                                }
                            }


                            //3.已安装列表
                            for (int i = 0; i < responseList.size(); i++) {
                                DownloadActBean bean = responseList.get(i);
                                if (ActivityUtils.isInstalled(Download2Activity.this, bean.getPackage_name())) {
                                    bean.setStatus(3);
                                }
                            }


                            List<DownloadActBean> downloadingList = new ArrayList<>();
                            List<DownloadActBean> pausedList = new ArrayList<>();
                            // installList is rebuilt only from the server list; status 3 and
                            // status 4 (uninstalled) entries both stay visible.
                            installList.clear();

                            for (int i = 0; i < responseList.size(); i++) {
                                DownloadActBean bean = responseList.get(i);
                                int status = bean.getStatus();
                                switch (status) {
                                    case 1:
                                    case 6: //正在下载
                                        downloadingList.add(bean);
                                        break;
                                    case 2:
                                        pausedList.add(bean);
                                        break;
                                    case 3: //已安装
                                    case 4: //卸载
                                        installList.add(bean);
                                        break;
                                    // Status 5 and any value not listed go into none of the three
                                    // lists.
                                    case 5: //下载失败
                                        break;
                                }
                            }

                            //核对状态
                            final List<String> downloadingIds = new ArrayList<>();
                            for (int i = 0; i < downloadingTasks.size(); i++) {
                                DownloadTask task = downloadingTasks.get(i);
                                if (userId.equals(task.userId)) {
                                    downloadingIds.add(task.downloadId + "");
                                }
                            }

                            // For a bean the server calls downloading with no local task: if its
                            // package is installed, status "3" is reported; otherwise a task is
                            // created in downloadDir, started and reported as "1".
                            for (DownloadActBean bean : downloadingList) {
                                if (!downloadingIds.contains(bean.getId() + "")) { //2.不在正在下载队列

                                    if (ActivityUtils.isInstalled(Download2Activity.this, bean.getPackage_name())) {//不在下载列表且已安装
                                        StatRecorder.recordStatus(userId, token, bean.getId(), "3");
                                        bean.setStatus(3);
                                    } else { //3.不在下载列表，然后未安装 -> 下载
                                        DownloadTask.Builder builder = DownloadManager.getInstance()
                                                .createTask(bean.getId(),
                                                        bean.getPath(),
                                                        bean.getSubject() + ".apk",
                                                        bean.getPackage_name(),
                                                        "" + bean.getUid(), downloadDir);
                                        builder.setSource(bean.getPackage_name());
                                        builder.setExtras(bean.getGame_mobile_icon());
                                        DownloadTask task = builder.build();
                                        task.start();
                                        StatRecorder.recordStatus(userId, token, bean.getId(), "1");
                                        bean.setStatus(1);
                                    }
                                }
                            }


                            // Both paired lists are rebuilt from the manager again. Unlike phase
                            // one, installed packages are not filtered here; the loop after the
                            // paused beans handles them.
                            pendingTasks.clear();
                            finishedList.clear();

                            //1.获取内存待安装列表
                            for (DownloadInfo info : DownloadManager.getInstance().getAll()) {
                                if (!info.isCompleted()) {
                                    continue;
                                }
                                if (info.name.contains("_vu") || !userId.equals(info.userId)) {
                                    continue;
                                }
                                pendingTasks.add(info);
                                finishedList.add(new DownloadActBean(info.downloadId, Integer.parseInt(info.userId), -1,
                                        info.url, info.packageName, 3,
                                        -1, "", "", info.name, "待安装", info.extras, info.createTime));
                            }

                            //待安装列表
                            final List<String> pendingIds = new ArrayList<>();
                            for (int i = 0; i < pendingTasks.size(); i++) {
                                DownloadInfo info = pendingTasks.get(i);
                                if (!userId.equals(info.userId)) {
                                    continue;
                                }
                                pendingIds.add(info.downloadId + "");
                            }


                            // Server beans with status 2: installed ones are reported "3" and
                            // skipped. A bean with no local completed file is appended to
                            // finishedList together with a DownloadInfo built from the bean, so
                            // the two lists keep the same length.
                            for (DownloadActBean bean : pausedList) {
                                if (ActivityUtils.isInstalled(Download2Activity.this, bean.getPackage_name())) {
                                    StatRecorder.recordStatus(userId, token, bean.getId(), "3");
                                    bean.setStatus(3);
                                    continue;
                                }


                                //不在待安装列表时补入
                                if (!pendingIds.contains(bean.getId() + "")) {
                                    finishedList.add(bean);
                                    pendingTasks.add(new DownloadInfo(bean.getId(), "", bean.getPath(), bean.getSubject(),
                                            bean.getPackage_name(), bean.getUid() + "", ""
                                            , "", bean.getPackage_name()));
                                }
                            }


                            // Moves at most one installed entry per refresh: the break after the
                            // first success stops the loop, and later installed entries wait for
                            // the next refresh.
                            for (int i = 0; i < finishedList.size(); i++) {
                                DownloadActBean bean = finishedList.get(i);
                                if (ActivityUtils.isInstalled(Download2Activity.this, bean.getPackage_name())) {

                                    try {
                                        // Takes the info at the same index, relying on
                                        // pendingTasks and finishedList having been filled in step
                                        // above.
                                        DownloadInfo info = pendingTasks.get(i);

                                        pendingTasks.remove(info);
                                        DownloadManager.getInstance().remove(info);

                                        bean = finishedList.remove(i);
                                        bean.setStatus(3);
                                        installList.add(0, bean);

                                        // The install tag is posted with info.source only after
                                        // the server accepts status "3"; server errors are
                                        // ignored.
                                        StatRecorder.updateRecord(userId, token, bean.getId(), "3", new HttpClient.HttpCallback() {
                                            @Override
                                            public void onError(String e) {

                                            }

                                            @Override
                                            public void onSuccess(String json) {
                                                EventBus.getDefault().post(info.source, "event_tag_dl_install");
                                            }
                                        });

                                        break;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }


                                }

                            }


                            // 更新正在下载列表
                            final List<DownloadTask> tasks = downloadManager.getTasks();
                            downloadingTasks.clear();
                            for (DownloadTask task : tasks) {
                                if (task.name.contains("_vu") || !userId.equals(task.userId)) {
                                    continue;
                                }
                                downloadingTasks.add(task);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            downloadAdapter.notifyDataSetChanged();
                            finishedAdapter.notifyDataSetChanged();
                            installAdapter.notifyDataSetChanged();
                            Download2Activity.this.updateViews();
                        }

                    }
                });

            }
        }, delayTime);
    }


    /**
     * Package added and removed broadcasts carry "package:" URIs, so the filter needs that data
     * scheme to match them. onDestroy unregisters the receiver.
     */
    public final void registerInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        installReceiver = new InstallBroadcastReceiver();
        Download2Activity.this.registerReceiver(installReceiver, filter);
    }

    /**
     * Receives manager callbacks for all tasks while this screen exists; it is added in onCreate
     * and removed in onDestroy.
     */
    public DownloadObserver downloadListener = new DownloadObserver() {

        @Override
        public void onStart(DownloadInfo info) {
            // Only refreshes counts and visibility; no list contents change on start.
            updateViews();
        }

        // No action on pause; the screen changes only through updateViews calls elsewhere.
        @Override
        public void onPause(DownloadInfo info) {
        }

        @Override
        public void onFinish(boolean isSuccess, DownloadInfo info) {
            updateViews();

            //下载完成
            if (!isSuccess) {
                return;
            }

            //下载完成的
            if (!userId.equals(info.userId)) { //不是同一个用户？
                return;
            }


            // Prepends to both lists at index 0 so pendingTasks and finishedList stay aligned; the
            // server is then told status "2" and subscribers get the finish tag.
            pendingTasks.add(0, info);
            finishedList.add(0, new DownloadActBean(info.downloadId, -1, -1, info.url, info.packageName, 3,
                    -1, "", "", info.name, "待安装", info.extras, info.createTime));
            finishedAdapter.notifyItemInserted(0);

            StatRecorder.recordStatus(userId, token, info.downloadId, "2");
            EventBus.getDefault().post(info.source, "event_tag_dl_finish_task");
            updateViews();


            //下载完成后提示安装
            new ConfirmDialog2(Download2Activity.this,
                    "要安装" + info.name.replace("_vu", "").replace(".apk", "") + "吗",
                    new ConfirmDialog2.OnConfirmListener() {
                        @Override
                        public void onConfirm() {

                            installApk(info);
                        }
                    }, null).show();
        }

        // Installs from the info's directory plus its file name, e.g. "/dl/u1" and "Game.apk" give
        // "/dl/u1/Game.apk".
        private void installApk(DownloadInfo info) {
            ApkInstaller.install(Download2Activity.this, info.path + File.separator + info.name);
        }
    };


    /**
     * Order matters: userId must be read before downloadDir is derived, views must exist before
     * the adapters and listeners use them, and installList is created before onResume's
     * refreshList clears it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlownload2);

        userId = getIntent().getStringExtra("uid");
        token = getIntent().getStringExtra("token");

        // mkdirs creates any missing parent directories as well.
        downloadDir = DownloadDirs.getDownloadDir(this, userId);
        File dirFile = new File(downloadDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        ImageView backImageView = findViewById(R.id.btn_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Download2Activity.this.finish();
            }
        });


        downloadManager = DownloadManager.getInstance();
        downloadManager.addObserver(downloadListener);

        tipsEmptyLayout = findViewById(R.id.tipsEmpty);
        downloadTextView = findViewById(R.id.download_tv);
        pauseButton = findViewById(R.id.pause_tv);

        // The same downloadManager.contains(userId) test picks the button text in updateViews, so
        // the label matches what a tap will do. Pausing reports "6" and starting reports "1", only
        // for this user's tasks.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //全部暂停
                if (downloadManager.contains(userId)) {
                    for (DownloadTask task : downloadingTasks) {
                        if (userId.equals(task.userId)) {
                            task.stop();
                            StatRecorder.recordStatus(userId, token, task.downloadId, "6");
                            EventBus.getDefault().post(task.source, "EVENT_TAG_DL_PAUSE_TASK");
                        }
                    }
                    //全部开始
                } else {
                    for (DownloadTask task : downloadingTasks) {
                        if (userId.equals(task.userId)) {
                            task.start();
                            StatRecorder.recordStatus(userId, token, task.downloadId, "1");
                            EventBus.getDefault().post(task.source, "EVENT_TAG_DL_PAUSE_RESUME");
                        }
                    }
                }
            }
        });

        downloadRecycler = findViewById(R.id.download_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(Download2Activity.this, LinearLayoutManager.VERTICAL, false);
        downloadRecycler.setLayoutManager(layoutManager);
        // The adapter holds the same list instance, so later clear/add calls plus notify calls are
        // what update the screen.
        downloadAdapter = new DownloadAdapter(this, downloadingTasks, userId, token);
        downloadRecycler.setAdapter(downloadAdapter);

        downloadAdapter.setActionListener(new DownloadAdapter.DownloadActionListener() {
            @Override
            public void onDelete(int position) {

                final DownloadTask task = downloadingTasks.get(position);
                task.remove();
                StatRecorder.deleteRecord(userId, token, task.downloadId);
                downloadingTasks.remove(task);
                downloadAdapter.notifyItemRemoved(position);

                updateViews();
                StatRecorder.recordStatus(userId, token, task.downloadId, "4");
                EventBus.getDefault().post(task.source, "event_tag_delete_dl_task");
            }

            @Override
            public void onPause(int position) {

                final DownloadTask task = downloadingTasks.get(position);
                StatRecorder.recordStatus(userId, token, task.downloadId, "6");
                EventBus.getDefault().post(task.source, "EVENT_TAG_DL_PAUSE_TASK");
            }

            @Override
            public void onError(int position) {

                final DownloadTask task = downloadingTasks.get(position);
                EventBus.getDefault().post(task.source, "event_tag_dl_fail_task");
                StatRecorder.recordStatus(userId, token, task.downloadId, "5");
            }

            @Override
            public void onFinish(int position) {
                final DownloadTask task;
                if (position < 0) {
                    Logger.log("下载完成后，获取到的position异常：" + position);
                    return;
                } else {
                    task = downloadingTasks.get(position);
                    task.detachListener();
                    downloadingTasks.remove(task);
                    downloadAdapter.notifyItemRemoved(position);

                    StatRecorder.recordStatus(userId, token, task.downloadId, "2");
                    EventBus.getDefault().post(task.source, "event_tag_dl_finish_task");

                    Download2Activity.this.updateViews();
                }
            }
        });

        finishedTextView = findViewById(R.id.finished_tv);
        moreTextView = findViewById(R.id.more_tv);
        // Returns RESULT_OK with a "go2url" path to the caller of start and closes the screen.
        moreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("go2url", "/mygames?current=2");
                setResult(RESULT_OK, intent);
                Download2Activity.this.finish();
            }
        });
        finishedRecycler = findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(Download2Activity.this, LinearLayoutManager.VERTICAL, false);
        finishedRecycler.setLayoutManager(layoutManager2);
        finishedAdapter = new FinishedAdapter(this, finishedList);
        finishedRecycler.setAdapter(finishedAdapter);
        finishedAdapter.setOnProcessBtnListener(new FinishedAdapter.ProcessListener() {
            @Override
            public void onDelete(int position) {
                // Removes the bean by position and deletes its server record; the matching
                // pendingTasks entries are found by id, not by position.
                DownloadActBean bean = finishedList.get(position);
                finishedList.remove(bean);
                finishedAdapter.notifyItemRemoved(position);
                StatRecorder.deleteRecord(userId, token, bean.getId());

                // Every completed local file with this id is reported as deleted and removed from
                // the manager and from pendingTasks, which stays paired with finishedList.
                for (DownloadInfo info : new ArrayList<>(pendingTasks)) {
                    if (info.downloadId == bean.getId()) {
                        pendingTasks.remove(info);
                        StatRecorder.recordStatus(userId, token, info.downloadId, "4");
                        DownloadManager.getInstance().remove(info);
                    }
                }

                Download2Activity.this.updateViews();
                EventBus.getDefault().post(bean.getPackage_name(), "event_tag_delete_dl_task");
            }

            @Override
            public void onProcess(final int position) {
                final DownloadActBean bean = finishedList.get(position);
                if (ActivityUtils.isInstalled(Download2Activity.this, bean.getPackage_name())) { //已安装
                    StatRecorder.updateRecord(userId, token, bean.getId(), "3", new HttpClient.HttpCallback() {
                        @Override
                        public void onError(String e) {

                        }

                        @Override
                        public void onSuccess(String json) {
                            DownloadInfo info = null;
                            try {
                                // Uses the position from the tap; a failure here is caught so the
                                // finishedList move below still runs.
                                info = pendingTasks.get(position);

                                pendingTasks.remove(info);
                                DownloadManager.getInstance().remove(info);

                                EventBus.getDefault().post(info.source, "event_tag_dl_install");

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                            DownloadActBean removedBean = finishedList.remove(position);
                            finishedAdapter.notifyItemRemoved(position);

                            removedBean.setStatus(3);
                            installList.add(0, removedBean);
                            installAdapter.notifyItemInserted(0);

                            // After the local move, the whole screen is rebuilt from the manager
                            // and the server.
                            refreshList();
                        }
                    });
                } else { //未安装 -> 安装
                    //检测文件是不是存在的
                    try {
                        DownloadInfo info = pendingTasks.get(position);
                        // The returned value is used as a directory, with info.name appended to
                        // form the path.
                        if (!FileUtils.fileExists(info.path + File.separator + info.name)) { //应该移动动默认下载路径
                            String foundDir = FileUtils.findFile(Download2Activity.this, downloadDir, info.packageName);
                            // An empty or null result means no copy was found, so restartDownload
                            // re-queues the download with the bean's data.
                            if (TextUtils.isEmpty(foundDir)) { //重新下载该文件
                                ToastUtils.showToast(Download2Activity.this, "文件不存在或损坏，已重新下载", Toast.LENGTH_SHORT);
                                final DownloadActBean nBean = finishedList.get(position);
                                Download2Activity.this.restartDownload(userId, token, nBean.getId(),
                                        nBean.getPath(), nBean.getSubject(), nBean.getGame_mobile_icon(),
                                        nBean.getPackage_name());
                            } else {

                                ApkInstaller.install(Download2Activity.this, foundDir + File.separator + info.name);
                            }
                        } else {
                            ApkInstaller.install(Download2Activity.this, info.path + File.separator + info.name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Created here rather than at its declaration, before the receiver is registered and
        // before onResume runs refreshList.
        installList = new ArrayList<>();
        installLayout = findViewById(R.id.install_rl);
        installRecycler = findViewById(R.id.install_recycler);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(Download2Activity.this, LinearLayoutManager.VERTICAL, false);
        installRecycler.setLayoutManager(layoutManager3);
        installAdapter = new InstallAdapter(this, installList);
        installRecycler.setAdapter(installAdapter);
        installAdapter.setOnProcessBtnListener(new InstallAdapter.ProcessListener() {
            @Override
            public void onProcess(int position, boolean isDeleted) {
                DownloadActBean bean = installList.get(position);
                PackageManager pm = Download2Activity.this.getPackageManager();
                Intent it = pm.getLaunchIntentForPackage(bean.getPackage_name());
                if (it == null) {
                    Download2Activity.this.restartDownload(userId, token, bean.getId(), bean.getPath(), bean.getSubject(), bean.getGame_mobile_icon(), bean.getPackage_name());
                } else {
                    StatRecorder.recordStatus(userId, token, bean.getId(), "1");
                    startActivity(it);
                }
            }
        });

        registerInstallReceiver();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        downloadManager.removeObserver(downloadListener);
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, e.g. after the system installer closes, so installs
        // done elsewhere are picked up.
        super.onResume();
        refreshList(); // onResume() 中更新游戏状态
    }


    /**
     * Only sets visibility, titles and counts from the current list sizes; it does not change list
     * contents, so callers must edit the lists and notify the adapters first.
     */
    public void updateViews() {//更新三个视图
        if (downloadingTasks == null || downloadingTasks.size() == 0) {
            downloadRecycler.setVisibility(View.GONE);
            tipsEmptyLayout.setVisibility(View.VISIBLE);
            downloadTextView.setText("正在下载（" + downloadingTasks.size() + "）");
            pauseButton.setVisibility(View.GONE);
        } else {
            downloadRecycler.setVisibility(View.VISIBLE);
            downloadTextView.setText("正在下载（" + downloadingTasks.size() + "）"); //此处仅针对本用户的下载列表
            tipsEmptyLayout.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
        // The label follows downloadManager.contains(userId), the same test the button's click
        // handler uses.
        if (downloadManager.contains(userId)) {
            pauseButton.setText("全部暂停");
        } else {
            pauseButton.setText("全部开始");
        }

        if (finishedList == null || finishedList.size() == 0) {
            finishedTextView.setVisibility(View.GONE);
            finishedRecycler.setVisibility(View.GONE);
        } else {
            finishedTextView.setVisibility(View.VISIBLE);
            finishedTextView.setText("待安装（" + finishedList.size() + "）");
            finishedRecycler.setVisibility(View.VISIBLE);
        }

        if (installList == null || installList.size() == 0) {
            installLayout.setVisibility(View.GONE);
            installRecycler.setVisibility(View.GONE);
        } else {
            installLayout.setVisibility(View.VISIBLE);
            installRecycler.setVisibility(View.VISIBLE);
        }

    }


    /**
     * View and adapter fields, all assigned in onCreate before any list code uses them.
     */
    public LinearLayout tipsEmptyLayout;
    public TextView downloadTextView;
    public TextView pauseButton;
    public RecyclerView downloadRecycler;
    public DownloadAdapter downloadAdapter;

    public TextView finishedTextView;
    public TextView moreTextView;

    public RecyclerView finishedRecycler;
    public FinishedAdapter finishedAdapter;

    public RelativeLayout installLayout;
    public RecyclerView installRecycler;
    public InstallAdapter installAdapter;
    /**
     * Backing list of installAdapter holding beans with status 3 or 4; refreshList and the
     * receiver both edit it.
     */
    public List<DownloadActBean> installList;


    /**
     * Inner class, so it reads and edits the screen's lists directly.
     */
    public class InstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The scheme-specific part of a "package:com.example.game" URI is
                // "com.example.game".
                String packageName = intent.getData().getSchemeSpecificPart();
                Logger.log("监测到app安装:" + packageName);
                // Only the first pending entry with this package is handled. Its lists change
                // inside onSuccess, after the server accepts status "3"; on error nothing moves
                // until the next refresh.
                for (int i = 0; i < pendingTasks.size(); i++) {
                    final DownloadInfo info = pendingTasks.get(i);
                    if (packageName.equals(info.packageName)) {

                        Logger.log("匹配到app安装:" + packageName);
                        //将游戏状态更新为 已安装
                        StatRecorder.updateRecord(userId, token, info.downloadId, "3", new HttpClient.HttpCallback() {
                            @Override
                            public void onError(String e) {

                            }

                            @Override
                            public void onSuccess(String json) {
                                EventBus.getDefault().post(info.source, "event_tag_dl_install");

                                pendingTasks.remove(info);
                                DownloadManager.getInstance().remove(info);

                                // The finishedList entry is found by download id, moved to the top
                                // of installList and marked 3.
                                for (int i = 0; i < finishedList.size(); i++) {
                                    DownloadActBean bean = finishedList.get(i);
                                    if (bean.getId() != info.downloadId) {
                                        continue;
                                    }
                                    finishedList.remove(i);
                                    finishedAdapter.notifyItemRemoved(i);

                                    bean.setStatus(3);
                                    installList.add(0, bean);
                                    installAdapter.notifyItemInserted(0);
                                    break;
                                }

                                Download2Activity.this.updateViews();
                            }
                        });


                        break;
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // An uninstalled package stays in installList with status 4; only the first match
                // is updated, then reported as "4" with the delete tag posted.
                String packageName = intent.getData().getSchemeSpecificPart();
                Logger.log("监测到app卸载:" + packageName);
                for (int i = 0; i < installList.size(); i++) {
                    DownloadActBean bean = installList.get(i);
                    if (packageName.equals(bean.getPackage_name())) {
                        Logger.log("匹配到app卸载:" + packageName);
                        bean.setStatus(4); //卸载
                        installAdapter.notifyItemChanged(i);

                        StatRecorder.recordStatus(userId, token, bean.getId(), "4");
                        Download2Activity.this.updateViews();
                        EventBus.getDefault().post(bean.getPackage_name(), "event_tag_delete_dl_task");
                        break;
                    }
                }
            }
        }
    }
}
