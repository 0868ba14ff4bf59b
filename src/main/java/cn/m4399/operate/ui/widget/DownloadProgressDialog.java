/*
 * Tracks a download in a horizontal progress bar whose maximum is set from the upgrade info's byte
 * size. startProgress, updateProgress and completeProgress then set the bar to zero, to the bytes
 * written so far, and to that maximum. Cancel clicks go to a listener that is looked up when the
 * click happens, so it may be set or replaced after construction. Retry clicks go to whichever
 * listener was handed to setOnRetryClickListener. setCancelEnabled toggles the base dialog's
 * negative button, and stopProgress only dismisses the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Shows the upgrade download's progress, with a cancel button and, once a retry listener is set, a retry button.
 */
public class DownloadProgressDialog extends BaseDialog {
    private final ProgressBar progressBar;
    private OnCancelClickListener cancelListener;

    public DownloadProgressDialog(Context context) {
        super(context);
        // The horizontal style gives a determinate bar that draws setMax and setProgress values;
        // the default ProgressBar style is an indeterminate spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Inserted at child index 2 of the base dialog's layout, so its position among the base
        // layout's children depends on that index.
        layout.addView(progressBar, 2);
        setButton(BUTTON_NEGATIVE, FtnnRes.RStringStr("m4399_ope_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, not captured here, so a listener set
                        // later still receives the click.
                        cancelListener.onCancelClick();
                    }
                });
    }

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        this.cancelListener = listener;
    }

    public void setOnRetryClickListener(final OnRetryClickListener listener) {
        setButton(BUTTON_POSITIVE, FtnnRes.RStringStr("m4399_ope_retry"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRetryClick();
                    }
                });
    }

    /** The progress bar counts the bytes of the upgrade's apk. */
    public void setUpgradeInfo(GameUpgradeInfo info) {
        setTitle(String.format(FtnnRes.RStringStr("m4399_ope_downloading"), info.getVersion()));
        // Example: an upgrade of 5000000 bytes gives a max of 5000000, so updateProgress(2500000)
        // shows the bar half full.
        progressBar.setMax((int) info.getSizeBytes());
    }

    public void startProgress() {
        progressBar.setProgress(0);
    }

    public void updateProgress(long written) {
        // written is the running total of bytes, not an increment; ProgressBar clamps values above
        // the max.
        progressBar.setProgress((int) written);
    }

    public void completeProgress() {
        // Jumps straight to the max so the bar reads full even if the last reported byte count
        // fell short.
        progressBar.setProgress(progressBar.getMax());
    }

    /** The download stopped (cancel or retry): the dialog goes away. */
    public void stopProgress() {
        dismiss();
    }

    public void setCancelEnabled(boolean enabled) {
        // Only the cancel button is affected; a retry button set earlier stays as it is.
        negativeButton.setEnabled(enabled);
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }
}
