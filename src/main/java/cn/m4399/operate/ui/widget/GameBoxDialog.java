package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.common.BaseDialog;

/**
 * The quit dialog that points to the game box: a picture, a message and two buttons (left, right).
 */
public class GameBoxDialog extends BaseDialog {

    private GameBoxDialog(Context context) {
        super(context);
    }

    /**
     * A button closes the dialog and tells the callback which side was clicked; closing it with the back
     * key or an outside touch (when cancelable) tells the dismiss listener instead.
     */
    public static GameBoxDialog show(Context context, String title, boolean cancelable, int drawableId,
                                     String msg, String leftText, String rightText, final Callback callback,
                                     final DialogInterface.OnDismissListener dismissListener) {
        final GameBoxDialog dialog = new GameBoxDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        ImageView image = new ImageView(context);
        image.setImageResource(drawableId);
        dialog.layout.addView(image, 1);
        dialog.messageView.setText(msg);
        dialog.setButton(BUTTON_POSITIVE, leftText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog.dismiss();
                callback.onButtonClicked(true);
            }
        });
        dialog.setButton(BUTTON_NEGATIVE, rightText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog.dismiss();
                callback.onButtonClicked(false);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dismissListener.onDismiss(d);
            }
        });
        dialog.show();
        return dialog;
    }

    public interface Callback {
        void onButtonClicked(boolean isLeft);
    }
}
