/*
 * Wraps an AlertDialog with 确定 and 取消 buttons, both sent to one DialogClickListener.
 */
package common.app.core.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Asks to confirm a delete; the listener may be set after show.
 */
public class ConfirmDialog {
    public AlertDialog dialog;
    public DialogClickListener listener;

    public interface DialogClickListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Both button handlers read the field when they are pressed, which is why a listener set after
     * show still gets the click; with no listener a press only closes the dialog.
     */
    public ConfirmDialog(Context context) {
        dialog = new AlertDialog.Builder(context)
                .setMessage("确认是否删除该下载任务")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * A second call replaces the first listener.
     */
    public void setOnClickListener(DialogClickListener listener) {
        this.listener = listener;
    }
}
