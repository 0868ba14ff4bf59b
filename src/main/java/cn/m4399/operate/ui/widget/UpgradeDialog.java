/*
 * Presents an available upgrade and collects the player's choice. setUpgradeInfo puts the version
 * and a size into the title and the update notes into the message. showNormalUpgrade or
 * showForceUpgrade then decides how the dialog can be left. The update button is wired in the
 * constructor, and only showNormalUpgrade adds a cancel button. Both buttons read their listener
 * field when clicked, so the setters can be called in any order before a click.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Offers an upgrade: its version, size and notes, an update button and (normal upgrade) a cancel button.
 */
public class UpgradeDialog extends BaseDialog {
    private OnConfirmClickListener confirmListener;
    private OnCancelClickListener cancelListener;

    public UpgradeDialog(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, FtnnRes.RStringStr("m4399_ope_upgrade_confirm"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onConfirmClick();
                    }
                });
    }

    public void setUpgradeInfo(GameUpgradeInfo info) {
        // For a patch upgrade the title shows the patch's size instead of the full size.
        String size = info.isPatchUpgrade() ? info.getPatchSize() : info.getSize();
        setTitle(String.format(FtnnRes.RStringStr("m4399_ope_upgrade_title"), info.getVersion(), size));
        messageView.setText(info.getUpdateInfo());
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.confirmListener = listener;
    }

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        this.cancelListener = listener;
    }

    public void showNormalUpgrade() {
        // Cancelable here, so the back key and outside touches close it as well as the cancel
        // button.
        setCancelable(true);
        setButton(BUTTON_NEGATIVE, FtnnRes.RStringStr("m4399_ope_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelListener.onCancelClick();
                    }
                });
        show();
    }

    /** Only the update button; back key and outside touches do not close it. */
    public void showForceUpgrade() {
        setCancelable(false);
        show();
    }
}
