/*
 * Wraps one AlertDialog that the long constructor builds right away: the message, a positive
 * button that calls the confirm listener, and a negative button only when showCancel is true. The
 * short constructor passes fixed labels and turns the cancel button on, and show displays the
 * dialog that was already built. Either listener may be null, and then its button only closes the
 * dialog.
 */
package common.app.core.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A message with a confirm button and, when showCancel, a cancel button.
 */
public class ConfirmDialog2 {
    /**
     * Public so callers can reach the built dialog, for example to look up a button; it is
     * assigned once, at the end of the long constructor.
     */
    public AlertDialog dialog;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public ConfirmDialog2(Context context, String message, OnConfirmListener confirmListener,
                          OnCancelListener cancelListener) {
        // Passes the built-in confirm and cancel labels and true for showCancel, so this form
        // always has both buttons.
        this(context, message, "确定", true, "取消", confirmListener, cancelListener);
    }

    public ConfirmDialog2(Context context, String message, String confirmText, boolean showCancel, String cancelText,
                          final OnConfirmListener confirmListener, final OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A null listener is allowed; the click then only dismisses the dialog.
                        if (confirmListener != null) {
                            confirmListener.onConfirm();
                        }
                    }
                });
        // Without this branch the dialog has no negative button, so cancelText and cancelListener
        // are ignored when showCancel is false.
        if (showCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                }
            });
        }
        dialog = builder.create();
    }

    public void show() {
        // Shows the same instance on every call; nothing rebuilds it.
        dialog.show();
    }
}
