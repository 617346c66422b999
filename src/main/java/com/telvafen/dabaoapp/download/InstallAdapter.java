/*
 * Binds DownloadActBean entries to rows of item_download3: each row shows the subject without
 * ".apk", an icon loaded through Glide, the grade, a formatted size and up to two tags, and a
 * DownloadProgressButton shown as completed. At bind time the row checks whether the entry's
 * package is installed, and that flag picks the button text. A click passes the row's current
 * adapter position and that same flag to the ProcessListener given to setOnProcessBtnListener. The
 * public static helpers loadIcon, formatSize and divideDecimal hold the icon and size formatting
 * that onBindViewHolder relies on.
 */
package com.telvafen.dabaoapp.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.bean.DownloadActBean;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import common.app.core.util.ActivityUtils;

import java.math.BigDecimal;
import java.util.List;

public class InstallAdapter extends RecyclerView.Adapter<InstallAdapter.InstallViewHolder> {
    public Context context;
    public List<DownloadActBean> items;

    public InstallAdapter(Context context, List<DownloadActBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final InstallViewHolder holder, int position) {
        // Reads the item by the holder's adapter position, which matches position during a normal
        // bind.
        final DownloadActBean item = items.get(holder.getAdapterPosition());

        // 设置名称
        holder.name.setText(item.getSubject().replace(".apk", ""));

        // 是否有Icon
        loadIcon(context, item.getGame_mobile_icon(), holder.icon);

        // 判断是否已经安装
        boolean installed = ActivityUtils.isInstalled(context, item.getPackage_name());

        // Both branches call showCompleted; only the button text depends on whether the package is
        // installed.
        if (installed) {
            holder.processButton.showCompleted();
            holder.processButton.setCurrentText("打开");
        } else {
            holder.processButton.showCompleted();
            holder.processButton.setCurrentText("重新安装");
        }

        // 设置打开|重新安装按钮
        holder.processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, clicks do nothing.
                if (null != processListener) {
                    // The position is read at click time, but installed was captured at bind time,
                    // so it stays as it was until the row is bound again.
                    processListener.onProcess(holder.getAdapterPosition(), installed);
                }
            }
        });

        // 分级
        holder.grade.setText(item.getGrade());

        // 大小
        holder.size.setText(formatSize(item.getSize()));

        // 标签
        holder.tag1.setText("");
        // Both tags are cleared first because a recycled holder still shows the previous item's
        // tags.
        holder.tag2.setText("");
        // custom_tag wins over tag, and only the first two comma parts are shown: "a,b,c" gives
        // "a" and "b". "hot," splits to one part because trailing empty strings are dropped, so
        // tag1 shows "hot," with its comma.
        if (!TextUtils.isEmpty(item.getCustom_tag())) {
            String[] tags = item.getCustom_tag().split(",");
            if (tags.length > 1) {
                holder.tag1.setText(tags[0]);
                holder.tag2.setText(tags[1]);
            } else {
                holder.tag1.setText(item.getCustom_tag());
            }
        } else if (!TextUtils.isEmpty(item.getTag())) {
            String[] tags = item.getTag().split(",");
            if (tags.length > 1) {
                holder.tag1.setText(tags[0]);
                holder.tag2.setText(tags[1]);
            } else {
                holder.tag1.setText(item.getTag());

            }
        }

    }

    /**
     * An icon address without a scheme gets "http:"; a row without an icon drops the one it showed.
     */
    public static void loadIcon(Context context, String icon, ImageView view) {
        if (!TextUtils.isEmpty(icon)) {
            if (!icon.startsWith("http")) {
                icon = "http:" + icon;
            }
            Glide.with(context).load(icon).into(view);
        } else {
            Glide.with(context).clear(view);
        }
    }

    /**
     * Picks the largest unit the size reaches and keeps two decimals, e.g. 1572864 gives 1.50MB.
     * The KB test is strict, so exactly 1024 bytes falls to the last branch and gives "1024.00B";
     * zero and negative sizes also end there.
     */
    public static String formatSize(long size) {
        String fileSizeString = "";
        if (size >= 1024 * 1024 * 1024) {
            fileSizeString = divideDecimal(size + "", 1024 * 1024 * 1024 + "", 2) + "GB";
        } else if (size >= 1024 * 1024) {
            fileSizeString = divideDecimal(size + "", 1024 * 1024 + "", 2) + "MB";
        } else if (size > 1024) {
            fileSizeString = divideDecimal(size + "", 1024 + "", 2) + "KB";
        } else {
            fileSizeString = divideDecimal(size + "", 1 + "", 2) + "B";
        }
        return fileSizeString;
    }

    /**
     * 除法运算并指定保留小数位
     */
    public static String divideDecimal(String value1, String value2, int scale) {
        if (scale < 0)
            throw new IllegalArgumentException("保留的小数位数必须大于零");
        // Building from the decimal string of a long keeps the value exact.
        BigDecimal bigDecimal1 = new BigDecimal(value1);
        BigDecimal bigDecimal2 = new BigDecimal(value2);
        // With ROUND_HALF_DOWN, a dropped part of exactly one half rounds toward zero: 1.005 at
        // scale 2 gives 1.00, while 1536/1024 gives 1.50.
        return bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }


    @Override
    public InstallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download3, parent, false);
        return new InstallViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    public static class InstallViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView grade;
        public TextView size;
        public TextView tag1;
        public TextView tag2;
        public DownloadProgressButton processButton;

        public InstallViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            grade = itemView.findViewById(R.id.grade_tv);
            size = itemView.findViewById(R.id.size_tv);
            tag1 = itemView.findViewById(R.id.tag1_tv);
            tag2 = itemView.findViewById(R.id.tag2_tv);
            processButton = itemView.findViewById(R.id.download_btn);

        }
    }

    /**
     * Null until setOnProcessBtnListener is called; onBindViewHolder's click handler checks it.
     */
    public ProcessListener processListener;

    public void setOnProcessBtnListener(ProcessListener listener) {
        this.processListener = listener;
    }

    public interface ProcessListener {
        void onProcess(int position, boolean installed);
    }

}
