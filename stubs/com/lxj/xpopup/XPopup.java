/*
 * Stand-in for the XPopup dialog library, which no package registry here serves. It holds only what
 * DialogHelper calls: XPopup.Builder(context).dismissOnBackPressed(..).dismissOnTouchOutside(..)
 * .asConfirm(title, content, cancelText, confirmText, onConfirm, onCancel, isHideCancel).show(),
 * built on Android's own AlertDialog.
 */
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

public class XPopup {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private boolean dismissOnBackPressed = true;
        private boolean dismissOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnBackPressed(boolean dismiss) {
            dismissOnBackPressed = dismiss;
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            dismissOnTouchOutside = dismiss;
            return this;
        }

        public AlertDialog asConfirm(CharSequence title, CharSequence content, CharSequence cancelText,
                                     CharSequence confirmText, OnConfirmListener confirmListener,
                                     OnCancelListener cancelListener, boolean isHideCancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(dismissOnBackPressed)
                    .setPositiveButton(confirmText, (dialog, which) -> {
                        if (confirmListener != null) confirmListener.onConfirm();
                    });
            if (!isHideCancel) {
                builder.setNegativeButton(cancelText, (dialog, which) -> {
                    if (cancelListener != null) cancelListener.onCancel();
                });
            }
            AlertDialog dialog = builder.create();
            // Android's Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable.
            // So here dismissOnBackPressed(false) combined with touch-outside dismissal still lets
            // Back close it, whereas XPopup keeps the two settings separate.
            dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            return dialog;
        }
    }
}
