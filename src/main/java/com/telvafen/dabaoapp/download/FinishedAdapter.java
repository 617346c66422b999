/*
 * Binds each DownloadActBean to a row with name, icon, an install-or-open button and a close
 * button. Clicks are turned into the row's current adapter position and passed to the
 * ProcessListener the owner sets. Deleting asks first in a ConfirmDialog.
 */
package com.telvafen.dabaoapp.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.bean.DownloadActBean;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import common.app.core.ui.dialog.ConfirmDialog;
import common.app.core.util.ActivityUtils;

import java.util.List;

/**
 * Downloaded games waiting to be installed; a game installed meanwhile shows 打开.
 */
public class FinishedAdapter extends RecyclerView.Adapter<FinishedAdapter.FinishedViewHolder> {
    public Context context;
    public List<DownloadActBean> items;

    public FinishedAdapter(Context context, List<DownloadActBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final FinishedViewHolder holder, int position) {
        // The item is read through the holder's current adapter position, the same position the
        // click handlers below report.
        final DownloadActBean item = items.get(holder.getAdapterPosition());

        // 设置名称
        holder.name.setText(item.getSubject().replace(".apk", ""));

        // 是否有Icon
        InstallAdapter.loadIcon(context, item.getGame_mobile_icon(), holder.icon);

        // Checked on every bind, so notifyItemChanged after a package is installed or removed
        // switches the label between 打开 and 安装.
        if (ActivityUtils.isInstalled(context, item.getPackage_name())) {
            holder.processButton.showCompleted();
        } else {
            holder.processButton.showFinished();
        }

        // 安装按钮
        holder.processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != processListener) {
                    processListener.onProcess(holder.getAdapterPosition());
                }
            }
        });

        // 删除按钮，先确认
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is made on each click, and its listener is set after show; the
                // dialog reads the listener only when a button is pressed.
                ConfirmDialog dialog = new ConfirmDialog(context);
                dialog.show();
                dialog.setOnClickListener(new ConfirmDialog.DialogClickListener() {
                    @Override
                    public void onConfirm() {
                        if (null != processListener) {
                            processListener.onDelete(holder.getAdapterPosition());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    @Override
    public FinishedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download2, parent, false);
        return new FinishedViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return items == null ? 0 : items.size();
    }

    public static class FinishedViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public DownloadProgressButton processButton;
        public View close;

        public FinishedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            processButton = itemView.findViewById(R.id.download_btn);
            close = itemView.findViewById(R.id.download_close);
        }
    }

    /**
     * Until the owner sets this, install and delete clicks do nothing.
     */
    public ProcessListener processListener;

    public void setOnProcessBtnListener(ProcessListener listener) {
        this.processListener = listener;
    }

    public interface ProcessListener {
        void onDelete(int position);

        void onProcess(int position);
    }
}
