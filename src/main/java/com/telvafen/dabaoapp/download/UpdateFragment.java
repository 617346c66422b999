/*
 * Lists game updates in two RecyclerViews: update downloads still in progress (DownloadTask) and
 * finished ones (DownloadInfo). Only entries whose name contains "_vu" are kept. onCreate
 * registers taskListener with the shared DownloadManager and copies matching tasks and completed
 * records into tasks and finishedList. It then asks a remote endpoint for current versions and
 * appends a new "_vu" task for each installed, non-system package whose versionCode is lower and
 * that has no "_vu" entry yet. onCreateView attaches TaskAdapter and FinishedTaskAdapter to those
 * same lists. Every change ends in updateVisibility, which sets the tab count and shows either
 * list or the empty tip. addNewVuTask needs taskAdapter, which exists only after onCreateView, and
 * onDestroy unregisters the observer.
 */
package com.telvafen.dabaoapp.download;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import app.push.DownloadDirs;
import app.push.DownloadInfo;
import app.push.DownloadManager;
import app.push.DownloadObserver;
import app.push.DownloadTask;
import app.push.Logger;
import app.push.TaskListener;

import common.app.core.ui.dialog.ConfirmDialog2;
import common.app.core.util.ClickUtils;
import common.app.core.util.HttpClient;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends Fragment {

    public DownloadManager downloader;

    public RecyclerView taskRecycler;

    public RecyclerView finishedRecycler;

    public TextView tipsView;

    public TaskAdapter taskAdapter;

    /**
     * Holds the "_vu" tasks copied in onCreate plus those appended by addNewVuTask; TaskAdapter
     * and the holders read rows from it by position.
     */
    public List<DownloadTask> tasks;

    /**
     * Completed "_vu" download records shown by FinishedTaskAdapter.
     */
    public List<DownloadInfo> finishedList;

    public FinishedTaskAdapter finishedAdapter;

    /**
     * Raised once for each successful finish of a task in tasks. updateVisibility subtracts it
     * from tasks.size() for the tab title: with 3 tasks and 1 success the title count is 2.
     */
    public int removedCount = 0; // 已完成下载的个数，用于更新列表显示数量

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloader = DownloadManager.getInstance();
        // Paired with removeObserver in onDestroy so the manager stops calling back into a
        // destroyed fragment.
        downloader.addObserver(taskListener);

        List<DownloadTask> allTasks = downloader.getTasks();
        tasks = new ArrayList<>();
        for (DownloadTask task : allTasks) {
            // The "_vu" marker is what addNewVuTask appends to update task names; other downloads
            // stay out of this screen.
            if (task.name.contains("_vu")) {
                tasks.add(task);
            }
        }

        List<DownloadInfo> allFinished = downloader.getAll();
        finishedList = new ArrayList<>();
        for (DownloadInfo info : allFinished) {
            // Only completed records go to the finished list; unfinished ones are covered by the
            // task list.
            if (info.isCompleted() && info.name.contains("_vu")) {
                finishedList.add(info);
            }
        }
        // The reply may append tasks through addNewVuTask.
        fetchUpdateList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloader.removeObserver(taskListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        tipsView = view.findViewById(R.id.tipsEmpty);
        // task
        taskRecycler = view.findViewById(R.id.download_recycler_view);
        LinearLayoutManager taskManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        taskRecycler.setLayoutManager(taskManager);
        taskAdapter = new TaskAdapter();
        taskRecycler.setAdapter(taskAdapter);

        // finished
        finishedRecycler = view.findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager finishedManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        finishedRecycler.setLayoutManager(finishedManager);
        finishedAdapter = new FinishedTaskAdapter();
        finishedRecycler.setAdapter(finishedAdapter);

        // updateVisibility below recomputes this visibility too.
        if (finishedList != null && finishedList.size() > 0) {
            finishedRecycler.setVisibility(View.VISIBLE);
        }

        tipsView.setText("没有可更新的游戏~");
        updateVisibility();

        return view;
    }

    /**
     * Linear scan by downloadId. The observer uses it to ignore downloads that are not in this
     * screen's task list.
     */
    public final boolean hasTaskId(long downloadId) {
        boolean hasId = false;
        for (DownloadTask task : tasks) {
            if (task.downloadId == downloadId) {
                hasId = true;
                break;
            }
        }
        return hasId;
    }

    // 卸载|安装成功后，删除对应包名的数据库task记录与下载完成列表显示记录
    public void removeTasksByPackage(String packageName) {

        // 标识是否有移除的task任务
        boolean removeTaskTag = false;
        boolean removeFinishedTaskTag = false;

        Iterator<DownloadTask> taskIterator = tasks.iterator();
        while (taskIterator.hasNext()) {
            DownloadTask task = taskIterator.next();
            // Matches on source, which addNewVuTask sets to the package name. Removing through the
            // iterator avoids a ConcurrentModificationException during the loop.
            if (task.source.equals(packageName)) {
                taskIterator.remove();
                removeTaskTag = true;
            }
        }

        Iterator<DownloadInfo> finishedIterator = finishedList.iterator();
        while (finishedIterator.hasNext()) {
            DownloadInfo info = finishedIterator.next();
            if (info.isCompleted() && info.packageName.equals(packageName)) {
                finishedIterator.remove();
                removeFinishedTaskTag = true;
            }
        }

        // Each list is refreshed only if something was actually removed from it.
        if (removeTaskTag) {
            taskAdapter.notifyDataSetChanged();
        }
        if (removeFinishedTaskTag) {
            finishedAdapter.notifyDataSetChanged();
        }

        // Tasks dropped above leave only this fragment's list; here the manager's completed "_vu"
        // records for the package are removed as well.
        List<DownloadInfo> all = downloader.getAll();
        for (DownloadInfo info : all) {
            if (info.isCompleted() && info.packageName.equals(packageName) && info.name.contains("_vu")) {
                downloader.remove(info);
            }
        }
        updateVisibility();
    }

    // 更新显示逻辑
    public final void updateVisibility() {
        // Does nothing while detached; the cast needs a DownloadActivity host.
        DownloadActivity activity = (DownloadActivity) getActivity();
        if (activity == null) {
            return;
        }
        // 更新更新列表总个数
        activity.updateUpdateTabTitle(tasks.size() - removedCount >= 0 ? tasks.size() - removedCount : 0);
        taskRecycler.setVisibility(tasks.size() == 0 ? View.GONE : View.VISIBLE);
        finishedRecycler.setVisibility(finishedList.size() == 0 ? View.GONE : View.VISIBLE);
        // The empty tip shows only when both lists are empty.
        tipsView.setVisibility(finishedList.size() != 0 || tasks.size() != 0 ? View.GONE : View.VISIBLE);
    }

    public void onPackageChanged(String packageName) {
    }

    public DownloadObserver taskListener = new DownloadObserver() {

        @Override
        public void onStart(DownloadInfo info) {
            // Only downloads in this screen's list refresh the view.
            if (hasTaskId(info.downloadId)) {
                updateVisibility();
            }
        }

        @Override
        public void onPause(DownloadInfo info) {

        }

        @Override
        public void onFinish(boolean isSuccess, DownloadInfo info) {
            // Callbacks that arrive after the host is gone or finishing are dropped before they
            // touch views.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (!hasTaskId(info.downloadId)) {
                return;
            }

            // A failed finish refreshes the view without changing the count.
            if (isSuccess) {
                removedCount++;
            }

            updateVisibility();
        }

    };

    /**
     * Each bind makes the holder the task's listener, so progress and state callbacks update that
     * row directly.
     */
    public class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {

        public LayoutInflater inflater;

        public TaskAdapter() {
            // Built in onCreateView, when getContext() is available.
            this.inflater = LayoutInflater.from(getContext());
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_download_vu, parent, false);
            return new TaskViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TaskViewHolder holder, int position) {
            DownloadTask task = tasks.get(position);
            if (!task.key.equals(holder.taskKey)) {
                // A holder recycled for another task forgets the last one's state and speed sample.
                holder.state = 0;
                holder.lastBytes = 0;
                holder.lastTime = System.currentTimeMillis();
            }
            // The holder becomes the task's TaskListener. A holder bound earlier to another task
            // may still receive that task's callbacks, so onStateChanged and onProgress drop any
            // key other than taskKey.
            holder.setTaskKey(task.key);
            task.setListener(holder);
            holder.nameView.setText(task.name.replace("_vu", ""));
            // extras holds the icon address stored by addNewVuTask, given the same "http:" prefix
            // as InstallAdapter.loadIcon.
            String icon = task.extras;
            if (!icon.startsWith("http")) {
                icon = "http:" + icon;
            }
            Glide.with(getContext()).load(icon).into(holder.icon);
        }


        @Override
        public int getItemCount() {
            return tasks == null ? 0 : tasks.size();
        }

    }


    /**
     * Keeps the last state reported for its task and a speed sample. onClick picks the action for
     * the button from that state, and removal from the close button.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TaskListener {

        @Override
        public void onStateChanged(String key, int state) {
            if (!key.equals(taskKey)) {
                return;
            }
            // Stored before the switch, so onClick sees values the switch has no label for as
            // well.
            this.state = state;
            // States 3 and 5 also change the button (error and waiting); the other cases set only
            // the status text. A state with no case keeps the old text.
            switch (state) {
                case 1:
                    statusView.setText("下载中");
                    break;
                case 2:
                    statusView.setText("下载完成");
                    break;
                case 3:
                    statusView.setText("下载失败");
                    actionButton.showError();
                    break;
                case 4:
                    statusView.setText("已暂停");
                    break;
                case 5:
                    statusView.setText("未开始");
                    // 初始化状态
                    actionButton.showWaiting();
                    break;
                case 0:
                    statusView.setText("待更新");
                    break;
            }

            // States 2 and 1 each get their own color; every other state uses #999999.
            if (state == 2) {
                statusView.setTextColor(Color.parseColor("#2DC076"));
            } else if (state == 1) {
                statusView.setTextColor(Color.parseColor("#FFAE00"));
            } else {
                statusView.setTextColor(Color.parseColor("#999999"));
            }
        }

        @Override
        public void onProgress(String key, long count, long total) {

            if (!key.equals(taskKey)) {
                return;
            }
            // 计算当前进度
            float progress = count * 100f / Math.max(total, 1);

            // While the button's state is 3, progress is not drawn and no speed is shown.
            if (actionButton.getState() == 3) {
                return;
            }
            actionButton.setProgress(progress);

            // A zero count leaves the speed sample unchanged.
            if (count == 0) {
                return;
            }

            // 更新下载速度
            long now = System.currentTimeMillis();
            // Speed is recomputed at most every 500 ms.
            if (now - lastTime >= 500) {
                // Integer math drops partial KB before scaling: 512000 bytes over 500 ms gives
                // 500*1000/500 = 1000, shown as "1000.0KB/S"; 1048576 bytes over 1000 ms gives
                // 1024, shown as "1.0M/S".
                float speed = (count - lastBytes) / 1024 * 1000 / (now - lastTime);
                if (speed < 1024) {
                    statusView.setText(speed + "KB/S");
                } else {
                    statusView.setText(speedFormat.format(speed / 1024) + "M/S");
                }
                lastBytes = count;
                lastTime = now;
            }
        }

        /**
         * Byte count and time of the last speed sample; onBindViewHolder resets them when the
         * holder moves to another task.
         */
        public long lastBytes = 0;
        public long lastTime = System.currentTimeMillis();
        public DecimalFormat speedFormat = new DecimalFormat("0.0");

        public ImageView icon;

        public TextView nameView;

        public TextView statusView;

        public DownloadProgressButton actionButton;

        public String taskKey;

        /**
         * Starts at 0, which onClick treats like the "待更新" state and answers with task.start().
         */
        public int state;

        public TaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            statusView = itemView.findViewById(R.id.download_status);
            actionButton = itemView.findViewById(R.id.download_btn);
            View closeBtn = itemView.findViewById(R.id.download_close);
            // One listener serves the close button, the whole row and the action button. onClick
            // branches by view id, so a row click passes the guards but triggers nothing.
            closeBtn.setOnClickListener(this);
            itemView.setOnClickListener(this);
            actionButton.setOnClickListener(this);
        }

        public void setTaskKey(String key) {
            this.taskKey = key;

        }

        @Override
        public void onClick(View v) {
            // Repeated taps within ClickUtils' interval are ignored.
            if (ClickUtils.isFastClick()) {
                return;
            }
            final int adapterPosition = getAdapterPosition();
            // NO_POSITION occurs while the row is being removed or laid out; the task cannot be
            // looked up then.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // The task is looked up at click time, so rows shifted by an earlier removal still act
            // on their own task.
            final DownloadTask task = tasks.get(adapterPosition);
            if (R.id.download_btn == v.getId()) {
                // 更新按钮状态
                switch (state) {
                    // State 2 opens the downloaded file at path plus name. The button is updated
                    // at once, while state itself changes only when the task reports through
                    // onStateChanged.
                    case 2:
                        // 安装apk文件
                        DownloadActivity activity = (DownloadActivity) getActivity();
                        activity.openApk(task.path + File.separator + task.name);
                        break;
                    case 1:
                    case 5:
                        task.stop();
                        actionButton.showPaused();
                        break;
                    case 0:
                    case 3:
                        task.start();
                        actionButton.showWaiting();
                        break;
                    case 4:
                        task.resume();
                        actionButton.showDownloading();
                        break;
                }
            } else if (R.id.download_close == v.getId()) {
                // The confirm action deletes by the position captured at this click.
                ConfirmDialog2 dialog2 = new ConfirmDialog2(getActivity(), "确认是否删除该下载任务", "确定", true, "取消", () -> removeTask(task, adapterPosition), null);
                dialog2.show();
            }
        }

    }

    private void removeTask(DownloadTask task, int position) {

        // A second confirm for the same task finds it gone and does nothing.
        if (!tasks.contains(task)) {
            return;
        }
        // The task is removed from the manager first, then from this list, and the adapter is told
        // which row went.
        task.remove();
        tasks.remove(task);
        taskAdapter.notifyItemRemoved(position);
        updateVisibility();
    }

    // 添加新自增任务
    public final void addNewVuTask(String url, String name, String icon, String packageName) {
        // Logs the request before any task is built.
        Logger.debug("url:" + url + ",name:" + name + ",icon:" + icon + ",packageName:" + packageName);
        // The download id comes from the host activity, which must be a DownloadActivity.
        int downloadId = ((DownloadActivity) getActivity()).nextDownloadId();
        DownloadTask.Builder builder = DownloadManager.getInstance().createTask(downloadId, url,
                name + "_vu", packageName, "", DownloadDirs.getDownloadDir(getActivity(), ""));
        // 也放入包名，防止重复
        builder.setSource(packageName);
        // extras carries the icon address that TaskAdapter loads.
        builder.setExtras(icon);
        DownloadTask task = builder
                .build();
        // Appended at the end, so only a full refresh is issued and the tab count is recomputed.
        tasks.add(task);
        taskAdapter.notifyDataSetChanged();
        // 更新下载数量
        updateVisibility();
    }

    /**
     * Checks pending tasks by source first and then completed records by packageName; both need
     * "_vu" in the name. fetchUpdateList uses it so a package gets at most one update entry.
     */
    public final boolean hasVuTask(String packageName) {
        boolean hasTask = false;
        for (DownloadTask task : tasks) {
            if (task.source.equals(packageName) && task.name.contains("_vu")) {
                hasTask = true;
                break;
            }
        }
        if (!hasTask) {
            for (DownloadInfo item : finishedList) {
                if (item.packageName.equals(packageName) && item.name.contains("_vu") ) {
                    hasTask = true;
                    break;
                }
            }
        }
        return hasTask;
    }

    /**
     * Returns true only when the package is installed as a non-system app with a lower
     * versionCode: installed 12 against 15 gives true, 15 against 15 false. A package that is not
     * installed also gives false.
     */
    public final boolean isOlderVersionInstalled(String targetPackageName, int oldVersionCode) {

        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flags 0 asks for basic PackageInfo, which includes versionCode and applicationInfo.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if (packageInfo.packageName.equals(targetPackageName)) {
                        int currentVersionCode = packageInfo.versionCode;
                        if (currentVersionCode < oldVersionCode) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "===============获取应用包信息失败");
        }
        return false;
    }

    // 获取可更新游戏列表，为已安装的旧版本添加更新任务
    public final void fetchUpdateList() {
        // Sends an empty parameter map; errors are ignored, so a failed request leaves the list as
        // loaded from the manager.
        HttpClient.request("http://api.gamestore.example/index/mobilegame/vsersion", new HashMap<>(), new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONObject(result).getJSONArray("response");
                    // getJSONArray throws when "response" is missing, which lands in the catch
                    // below.
                    if (array == null || array.length() == 0) {
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String packageName = item.getString("vsubject");
                        // The version is read as a double and truncated: 15.0 and 15.9 both become
                        // 15.
                        int versionCode = (int) item.getDouble("version_num");
                        // A task is added only for an outdated install with no existing "_vu"
                        // entry for that package.
                        if (isOlderVersionInstalled(packageName, versionCode) && !hasVuTask(packageName)) {
                            String link = item.getString("link");
                            String subject = item.getString("subject");
                            String icon = item.getString("icon");
                            addNewVuTask(link, subject, icon, packageName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Rows over finishedList; each row opens the downloaded file or, after confirmation, deletes
     * its record from both the manager and the list.
     */
    public class FinishedTaskAdapter extends RecyclerView.Adapter<FinishedTaskViewHolder> {
        public LayoutInflater inflater;

        public FinishedTaskAdapter() {
            this.inflater = LayoutInflater.from(getContext());
        }

        /**
         * Receives the position captured when the close button was tapped.
         */
        private void removeItem(int position) {
            DownloadInfo item = finishedList.get(position);
            downloader.remove(item);
            finishedList.remove(item);
            finishedAdapter.notifyItemRemoved(position);
            updateVisibility();
        }


        private void openFile(DownloadInfo item, View v) {
            // 打开更新安装文件安装
            DownloadActivity activity = (DownloadActivity) getActivity();
            // The file path is the record's path joined with its name.
            activity.openApk(item.path + File.separator + item.name);
        }

        private void confirmDelete(int position, View v) {
            // A row in the middle of removal has no position and cannot be deleted.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ConfirmDialog2 dialog2 = new ConfirmDialog2(getActivity(), "确认是否删除该下载任务", "确定", true, "取消", () -> removeItem(position), null);
            dialog2.show();
        }

        @Override
        public void onBindViewHolder(FinishedTaskViewHolder holder, int position) {
            final DownloadInfo item = finishedList.get(position);

            holder.bindPackageName(item.packageName);

            // Hides both the ".apk" extension and the "_vu" marker from the shown name.
            holder.name.setText(item.name.replace(".apk", "").replace("_vu",""));
            String icon = item.extras;
            if (!icon.startsWith("http")) {
                icon = "http:" + icon;
            }
            Glide.with(getContext()).load(icon).into(holder.icon);
            holder.status.setText("待更新");
            // 下载成功
            holder.status.setTextColor(Color.parseColor("#2DC076"));
            holder.actionButton.showFinished();
            // Listeners are replaced on each bind so a recycled holder acts on its new item.
            holder.actionButton.setOnClickListener((v) -> openFile(item, v));
            // The position at the click: removing an earlier row does not bind this one again.
            holder.closeButton.setOnClickListener((v) -> confirmDelete(holder.getAdapterPosition(), v));
        }

        @Override
        public int getItemCount() {
            return finishedList == null ? 0 : finishedList.size();
        }

        @Override
        public FinishedTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Finished rows use list_item_download, not the task layout.
            View view = inflater.inflate(R.layout.list_item_download, parent, false);
            return new FinishedTaskViewHolder(view);
        }

    }

    public class FinishedTaskViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView status;
        public ImageView closeButton;
        public DownloadProgressButton actionButton;

        public FinishedTaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            status = itemView.findViewById(R.id.download_status);
            actionButton = itemView.findViewById(R.id.download_btn);
            closeButton = itemView.findViewById(R.id.download_close);
        }

        public void bindPackageName(String packageName) {

        }

    }
}
