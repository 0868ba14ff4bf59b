// Stand-in for the payment library's progress dialog, outside code that can't be had here.
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings("deprecation")
public class FtnnProgressDialog extends ProgressDialog {

    public FtnnProgressDialog(Context context, String msg) {
        super(context);
        setMessage(msg);
    }

    public static FtnnProgressDialog show(Context context, String msg) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, msg);
        dialog.show();
        return dialog;
    }
}
