package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.m4399.operate.control.accountcenter.AccountJsHandler;

/**
 * A web page (extra custom.web.url) in a WebView; the page reports account errors to AccountJsHandler
 * ("android" in JavaScript), which are shown to the player.
 */
public class CustomWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        AccountJsHandler handler = new AccountJsHandler();
        handler.setListener(new AccountJsHandler.ErrorListener() {
            @Override
            public void onAccountError(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CustomWebActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onErrorDescription(String errorDescription) {
                // the same text comes again through onAccountError, which shows it
            }
        });
        webView.addJavascriptInterface(handler, "android");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("custom.web.url"));
    }
}
