/*
 * Lists download tasks in a RecyclerView, one row per DownloadTask in the caller's list. Each
 * bound row registers itself as the task's TaskListener and remembers the task key. It turns state
 * and progress callbacks into status text, button look, progress bar and a sampled speed. Taps on
 * the row's button stop, resume or start the task according to the last state seen. A confirmed
 * close tap, a pause, a finish or a failure is passed to the DownloadActionListener with the row's
 * adapter position.
 */
package com.telvafen.dabaoapp.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import common.app.core.ui.dialog.ConfirmDialog;
import common.app.core.util.ClickUtils;
import app.push.DownloadTask;
import app.push.TaskListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    /**
     * The caller's list is used as given; getItemCount, binding and onClick read it at the moment
     * they run.
     */
    public List<DownloadTask> items;
    public Context context;

    public DownloadActionListener actionListener;

    public DownloadAdapter(Context context, List<DownloadTask> list, String userId, String token) {
        this.context = context;
        this.items = list;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadTask task = items.get(position);
        if (!task.key.equals(holder.taskKey)) {
            // A holder recycled for another task forgets the last one's state and speed sample.
            holder.status = 0;
            holder.lastBytes = 0;
            holder.lastTime = System.currentTimeMillis();
        }
        // The holder drops callbacks whose key is not its taskKey, so the key must be set before
        // the holder is attached as listener.
        holder.setTaskKey(task.key);
        task.setListener(holder);

        // The icon comes from the task's extras via InstallAdapter; the name has ".apk" removed
        // wherever it appears.
        InstallAdapter.loadIcon(context, task.extras, holder.icon);
        holder.nameText.setText(task.name.replace(".apk",""));
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TaskListener {
        public ImageView icon;
        public TextView nameText;
        public TextView statusText;
        public TextView progressText;
        public ProgressBar progressBar;

        public DownloadProgressButton progressButton;

        /**
         * Key of the task this holder currently shows; callbacks carrying any other key are
         * ignored.
         */
        public String taskKey;

        /**
         * Byte count and time at the last speed sample; onBindViewHolder resets both when the
         * holder switches tasks.
         */
        public long lastBytes = 0;
        public long lastTime = System.currentTimeMillis();
        public DecimalFormat speedFormat = new DecimalFormat("0.0");

        /**
         * The last state delivered for this holder's task; onClick acts on this value rather
         * than asking the task.
         */
        public int status;

        /**
         * The close button, the whole row and the progress button all route to onClick, which
         * tells them apart by view id.
         */
        public DownloadViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameText = itemView.findViewById(R.id.download_name);
            statusText = itemView.findViewById(R.id.download_status);
            progressText = itemView.findViewById(R.id.progress_tv);
            progressBar = itemView.findViewById(R.id.progress_pb);
            progressButton = itemView.findViewById(R.id.download_btn);
            itemView.findViewById(R.id.download_close).setOnClickListener(this);
            itemView.setOnClickListener(this);
            progressButton.setOnClickListener(this);
        }

        public void setTaskKey(String taskKey) {
            this.taskKey = taskKey;
        }

        @Override
        public void onClick(View v) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            int position = getAdapterPosition();
            // A row that is being removed has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            DownloadTask task = items.get(position);
            if(R.id.download_btn == v.getId()) {
                // Button taps act on status. A queued or running task is stopped, a paused one
                // resumed, and one not started or failed is started; a finished one is left alone.
                // The button look changes at once for stop and resume, while start waits for the
                // state callback.
                switch (status) {
                    case 5://排队下载
                    case 1://下载中
                        task.stop();
                        progressButton.showPaused();
                        break;
                    case 4://下载暂停
                        task.resume();
                        progressButton.showDownloading();
                        break;
                    case 0://未下载
                    case 3://下载失败
                        task.start();
                        break;
                    case 2://下载完成
                        break;
                }
            }
            else if (R.id.download_close == v.getId()) {
                // Deletion waits for confirmation. The position is read again in onConfirm because
                // rows may move while the dialog is open, and nothing happens when no listener is
                // set.
                ConfirmDialog dialog = new ConfirmDialog(context);
                dialog.show();
                dialog.setOnClickListener(new ConfirmDialog.DialogClickListener() {
                    @Override
                    public void onConfirm() {
                        if (actionListener != null) {
                            actionListener.onDelete(getAdapterPosition());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }

        @Override
        public void onStateChanged(String key, int state) {
            // Holders stay registered as listeners, so callbacks meant for other tasks have to be
            // filtered out.
            if(!key.equals(this.taskKey)) {
                return;
            }
            // Stored before the views are updated so the next tap acts on this state.
            status = state;
            switch (state) {
                case 5://排队下载
                    statusText.setText("排队下载");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_999999));
                    progressButton.showWaiting();
                    break;
                case 1://下载中
                    progressButton.showDownloading();
                    statusText.setText("下载中");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_999999));
                    break;
                case 4://下载暂停
                    statusText.setText("暂停下载");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_999999));
                    progressButton.showPaused();
                    // Pause, finish and failure are also reported to the listener, with the
                    // position getAdapterPosition gives at that moment.
                    if (actionListener != null) {
                        actionListener.onPause(getAdapterPosition());
                    }
                    break;
                case 2://下载完成
                    progressButton.showFinished();
                    statusText.setText("下载完成");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_0EAF56));
                    if (actionListener != null) {
                        actionListener.onFinish(getAdapterPosition());
                    }
                    break;
                case 0://未下载
                    statusText.setText("下载");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_999999));
                    break;
                case 3://下载失败
                    statusText.setText("下载失败");
                    statusText.setTextColor(context.getResources().getColor(R.color.color_DD2222));
                    progressButton.showError();
                    if (actionListener != null) {
                        actionListener.onError(getAdapterPosition());
                    }
                    break;
            }
        }

        @Override
        public void onProgress(String key, long progress, long total) {
            if(!key.equals(this.taskKey)) {
                return;
            }
            // total is floored at 1 so a zero total never divides by zero; 50 of 200 bytes gives
            // 25.0.
            float percent = progress * 100f / Math.max(total, 1);

            if (progressButton.getState() == 3) {
                return;
            }

            progressButton.setProgress(percent);
            progressBar.setProgress((int)percent);
            progressText.setText(formatSize(progress) + "/" + formatSize(total));
            // At zero bytes there is nothing to measure, so the speed text keeps its last value.
            if (progress == 0) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Speed is sampled at most once per 500 ms. lastBytes and lastTime move only when a
            // sample is taken, so each delta covers the whole interval.
            if (currentTime - lastTime < 500) {
                return;
            }

            // The byte delta is truncated to whole KB and then scaled to the time since the last
            // sample. A delta of 1,048,576 bytes in 500 ms gives 2048, shown as "2.0M/S"; a delta
            // of 1500 bytes in 1000 ms gives 1, shown as "1.0KB/S".
            long speed = progress - lastBytes;
            speed = speed / 1024;
            speed = speed * 1000 / (currentTime - lastTime);
            if (speed < 1024) {
                statusText.setText((float) speed + "KB/S");
            } else {
                float fSpeed = speed / 1024f;
                statusText.setText(speedFormat.format(fSpeed) + "M/S");
            }

            lastBytes = progress;
            lastTime = currentTime;
        }
    }

    /**
     * Picks the largest binary unit the size reaches and prints two decimals: 1,572,864 gives
     * "1.50MB", 1536 gives "1.50KB" and 500 gives "500.00B".
     */
    public static String formatSize(long size) {
        if (size >= 1073741824) {
            return divideToString(size + "", 1073741824 + "", 2) + "GB";
        }
        else if (size >= 1048576) {
            return divideToString(size + "", 1048576 + "", 2) + "MB";
        }
        else if (size > 1024) {
            return divideToString(size + "", 1024 + "", 2) + "KB";
        }
        else {
            return divideToString(size + "", "1", 2) + "B";
        }
    }

    /**
     * Divides two decimal strings exactly to scale places, rounding an exact half toward zero: "1"
     * / "3" at scale 2 gives "0.33", and "1.005" / "1" gives "1.00". A negative scale throws
     * IllegalArgumentException, and a non-numeric string throws NumberFormatException from
     * BigDecimal.
     */
    public static String divideToString(String v1, String v2, int scale){
        if(scale < 0){
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }


    /**
     * Row events reported to the adapter's owner; each position is the value getAdapterPosition
     * returned when the event fired.
     */
    public static interface DownloadActionListener {
        void onPause(int position);
        void onFinish(int position);
        void onDelete(int position);
        void onError(int position);
    }

    /**
     * Holders read actionListener at each event, so setting it after rows are bound still takes
     * effect.
     */
    public void setActionListener(DownloadActionListener listener) {
        actionListener = listener;
    }
}
