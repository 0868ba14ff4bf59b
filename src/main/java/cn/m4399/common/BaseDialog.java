/*
 * Builds a dialog in code rather than from a layout: a vertical LinearLayout holds a title, a
 * message and a row of two equal-width buttons. The Builder collects texts, listeners and an
 * optional window size, and build creates the dialog and applies them in that order. Clicks go
 * through setButton, which passes this dialog and the button's id to the listener, as
 * DialogInterface.OnClickListener expects.
 */
package cn.m4399.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain dialog built in code: a title, a message and two buttons (positive left, negative right),
 * each button hidden until it gets a text.
 */
public class BaseDialog extends Dialog {
    protected final LinearLayout layout;
    protected final TextView titleView;
    protected final TextView messageView;
    protected final Button positiveButton;
    protected final Button negativeButton;

    public BaseDialog(Context context) {
        super(context);
        // Requested before setContentView, as the platform requires for window features; the
        // visible title lives in titleView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels: at density 2.0 the padding is 32 px, and the message gets half of that,
        // 16 px, above and below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        messageView = new TextView(context);
        messageView.setPadding(0, padding / 2, 0, padding / 2);
        LinearLayout buttons = new LinearLayout(context);
        positiveButton = new Button(context);
        negativeButton = new Button(context);
        // Width 0 with weight 1 makes the buttons share the row by weight; one params object
        // serves both.
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(positiveButton, weight);
        buttons.addView(negativeButton, weight);
        // A gone button takes no room, so when only one button has text it fills the whole row.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        layout.addView(titleView);
        layout.addView(messageView);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Dialog's own title is hidden by FEATURE_NO_TITLE, so the text goes to the in-layout
        // view; a null title leaves it empty.
        titleView.setText(title);
    }

    /** Shows the button with the text; a click hands this dialog and which button to the listener. */
    protected void setButton(final int which, String text, final DialogInterface.OnClickListener listener) {
        // Any value other than BUTTON_POSITIVE selects the negative button.
        Button button = which == BUTTON_POSITIVE ? positiveButton : negativeButton;
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open unless the listener dismisses it. The listener is called
                // without a null check, so a button set with a null listener throws
                // NullPointerException when clicked.
                listener.onClick(BaseDialog.this, which);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Null keeps the window's default size.
         */
        private Pair<Integer, Integer> size;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** Width and height layout params of the dialog window (e.g. -1 match parent, -2 wrap content). */
        public Builder setSize(Pair<Integer, Integer> size) {
            this.size = size;
            return this;
        }

        public BaseDialog build() {
            BaseDialog dialog = new BaseDialog(context);
            dialog.setTitle(title);
            dialog.messageView.setText(message);
            // A button appears only when its text is set; a listener given with null text is
            // dropped.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (size != null) {
                // size.first is the width and size.second the height, applied after the content
                // view is set.
                dialog.getWindow().setLayout(size.first, size.second);
            }
            return dialog;
        }
    }

    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

    public interface OnCancelClickListener {
        void onCancelClick();
    }
}
