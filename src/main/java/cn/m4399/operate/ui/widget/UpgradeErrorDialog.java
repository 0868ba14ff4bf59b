/*
 * Builds, without showing, a dialog whose message is the given text followed by the code in
 * parentheses (msg "timeout" with code 500 reads "timeout (500)"), with a single button that only
 * dismisses it.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Tells the player that checking for an upgrade failed, with the result code and message.
 */
public class UpgradeErrorDialog extends BaseDialog {

    public UpgradeErrorDialog(Context context, int code, String msg) {
        super(context);
        setTitle(FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
        messageView.setText(msg + " (" + code + ")");
        setButton(BUTTON_POSITIVE, FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
    }
}
