/*
 * Lists the download manager's tasks and completed downloads in two recyclers, leaving out any
 * whose name contains "_vu". The running list and the finished list are the same objects the
 * adapters hold, so each change to them is followed by a notify on that adapter. A
 * DownloadObserver, added in onCreate and removed in onDestroy, moves a task to the top of the
 * finished list when it succeeds. Deletes and install-or-open clicks come back from the adapters
 * as positions in these lists.
 */
package com.telvafen.dabaoapp.download;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.bean.DownloadActBean;

import app.push.DownloadInfo;
import app.push.DownloadManager;
import app.push.DownloadObserver;
import app.push.DownloadTask;
import common.app.core.util.ActivityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download tab: games being downloaded, and downloaded ones to install or open. Update
 * downloads ("_vu") belong to UpdateFragment.
 */
public class DownloadFragment extends Fragment {

    public DownloadManager downloader;

    public TextView tipsView;

    public RecyclerView taskRecycler;

    public RecyclerView finishedRecycler;

    /**
     * The same list object is given to taskAdapter, so a removal here must be followed by
     * notifyItemRemoved at the same index.
     */
    public List<DownloadTask> tasks = new ArrayList<>();

    public DownloadAdapter taskAdapter;

    /**
     * Filled in step: the same index names the same download in both lists.
     */
    public List<DownloadInfo> finishedInfos = new ArrayList<>();

    /**
     * Shared with finishedAdapter; it holds a display bean for each DownloadInfo in finishedInfos.
     */
    public List<DownloadActBean> finishedList = new ArrayList<>();

    public FinishedAdapter finishedAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloader = DownloadManager.getInstance();
        // The observer is added before any view exists and outlives each view, so its callbacks
        // must check that the adapters are set.
        downloader.addObserver(observer);

        for (DownloadTask task : downloader.getTasks()) {
            if (!task.name.contains("_vu")) {
                tasks.add(task);
            }
        }
        // Appending at the current size keeps the order of getAll.
        for (DownloadInfo info : downloader.getAll()) {
            if (info.isCompleted() && !info.name.contains("_vu")) {
                addFinished(finishedList.size(), info);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloader.removeObserver(observer);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        tipsView = view.findViewById(R.id.tipsEmpty);
        tipsView.setText("没有下载的游戏~");

        taskRecycler = view.findViewById(R.id.download_recycler_view);
        taskRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        taskAdapter = new DownloadAdapter(getActivity(), tasks, null, null);
        taskRecycler.setAdapter(taskAdapter);
        taskAdapter.setActionListener(new DownloadAdapter.DownloadActionListener() {
            @Override
            public void onDelete(int position) {
                // The task leaves the list before the adapter hears of it, so the rows and the
                // list agree when the removal is drawn.
                DownloadTask task = tasks.remove(position);
                task.remove();
                taskAdapter.notifyItemRemoved(position);
                updateVisibility();
            }

            @Override
            public void onPause(int position) {
            }

            @Override
            public void onFinish(int position) {
            }

            @Override
            public void onError(int position) {
            }
        });

        finishedRecycler = view.findViewById(R.id.download_recycler_view_finished);
        finishedRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        finishedAdapter = new FinishedAdapter(getActivity(), finishedList);
        finishedRecycler.setAdapter(finishedAdapter);
        finishedAdapter.setOnProcessBtnListener(new FinishedAdapter.ProcessListener() {
            @Override
            public void onDelete(int position) {
                // Both lists drop the same index, which keeps them in step; the download manager
                // is given the DownloadInfo, not the bean.
                downloader.remove(finishedInfos.remove(position));
                finishedList.remove(position);
                finishedAdapter.notifyItemRemoved(position);
                updateVisibility();
            }

            @Override
            public void onProcess(int position) {
                DownloadInfo info = finishedInfos.get(position);
                DownloadActivity activity = (DownloadActivity) getActivity();
                // Installed: launch the package. Not installed: hand the file at path plus name to
                // the activity to install.
                if (ActivityUtils.isInstalled(activity, info.packageName)) {
                    activity.launchApp(info.packageName);
                } else {
                    activity.openApk(info.path + File.separator + info.name);
                }
            }
        });

        updateVisibility();
        return view;
    }

    public final void addFinished(int index, DownloadInfo info) {
        finishedInfos.add(index, info);
        // Builds the display bean from the local record (see DownloadActBean's constructor for the
        // field mapping).
        finishedList.add(index, new DownloadActBean(info.downloadId, -1, -1, info.url, info.packageName, 2,
                -1, "", "", info.name, "", info.extras, info.createTime));
    }

    public final void updateVisibility() {
        DownloadActivity activity = (DownloadActivity) getActivity();
        // Returns without work before onCreateView has set the views or while the fragment has no
        // activity.
        if (activity == null || tipsView == null) {
            return;
        }
        activity.updateDownloadTabTitle(tasks.size());
        taskRecycler.setVisibility(tasks.isEmpty() ? View.GONE : View.VISIBLE);
        finishedRecycler.setVisibility(finishedList.isEmpty() ? View.GONE : View.VISIBLE);
        // The empty tip shows only when both lists are empty.
        tipsView.setVisibility(tasks.isEmpty() && finishedList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The row of that package shows 打开 once it is installed and 安装 once it is removed.
     */
    public void onPackageAdded(String packageName) {
        refreshRow(packageName);
    }

    public void onPackageRemoved(String packageName) {
        refreshRow(packageName);
    }

    /**
     * Notifies every row whose package matches, so a package downloaded twice refreshes both rows;
     * an unknown package changes nothing.
     */
    public final void refreshRow(String packageName) {
        for (int i = 0; i < finishedList.size(); i++) {
            if (packageName.equals(finishedList.get(i).getPackage_name())) {
                finishedAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * A finished download moves from the running list to the finished one.
     */
    public DownloadObserver observer = new DownloadObserver() {
        @Override
        public void onStart(DownloadInfo info) {
        }

        @Override
        public void onPause(DownloadInfo info) {
        }

        @Override
        public void onFinish(boolean success, DownloadInfo info) {
            // Failed downloads stay in the running list. Before the view exists the adapters are
            // null, so the event is ignored.
            if (!success || finishedAdapter == null) {
                return;
            }
            // Example: running [A, B, C] and B succeeds; index 1 is removed and notified, B's
            // listener is detached, and B's info goes in at finished index 0. A key not in the
            // running list adds nothing.
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).key.equals(info.key)) {
                    tasks.remove(i).detachListener();
                    taskAdapter.notifyItemRemoved(i);
                    addFinished(0, info);
                    finishedAdapter.notifyItemInserted(0);
                    updateVisibility();
                    return;
                }
            }
        }
    };
}
