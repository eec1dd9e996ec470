/*
 * Shows a modal XPopup confirm dialog whose title comes from a fixed string resource and whose
 * message and button labels come from the caller. Back presses and outside taps don't dismiss it,
 * so the user must press a button, which runs the matching callback. The shorter overload always
 * keeps the cancel button.
 */
package com.tt.gameinstaller.helper

import android.content.Context
import com.lxj.xpopup.XPopup
import com.tt.gameinstaller.R

object DialogHelper {
    fun showConfirmDialog(
        context: Context,
        content: String,
        cancelText: String,
        confirmText: String,
        isHideCancel: Boolean = false,
        onConfirm: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        XPopup.Builder(context)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asConfirm(
                context.getString(R.string.dialog_installed_title),
                content,
                cancelText,
                confirmText,
                {
                    onConfirm()
                }, {
                    onCancel()
                }, isHideCancel
            ).show()
    }

    /**
     * Lets callers pass onConfirm straight after confirmText, where the other overload expects
     * isHideCancel; it forwards with the cancel button shown.
     */
    fun showConfirmDialog(
        context: Context,
        content: String,
        cancelText: String,
        confirmText: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        showConfirmDialog(context, content, cancelText, confirmText, isHideCancel = false, onConfirm, onCancel)
    }
}
