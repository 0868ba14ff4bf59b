package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.LoginManager;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;

/**
 * The login page: a WebView on login_url (backup_url once if it fails to load) whose page hands its login
 * answer to LoginUrlHandler ("android" in JavaScript). Closes itself once the player is logged in.
 */
public class LoginActivity extends Activity {
    private String backupUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backupUrl = getIntent().getStringExtra("backup_url");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        LoginUrlHandler handler = new LoginJsHandler();
        handler.setListener(new LoginUrlHandler.LoginErrorListener() {
            @Override
            public void onLoginError(final String description) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, description, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        webView.addJavascriptInterface(handler, "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (backupUrl != null) {
                    String url = backupUrl;
                    backupUrl = null;
                    view.loadUrl(url);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("login_url"));
    }

    /** Leaving the page without logging in tells the game: login cancelled by the user (18). */
    @Override
    public void onBackPressed() {
        LoginManager.onLoginFinished(false, 18, null);
        super.onBackPressed();
    }

    /** The page's JavaScript interface: hands the answer on, then closes the page if the login succeeded. */
    public class LoginJsHandler extends LoginUrlHandler {
        @Override
        @JavascriptInterface
        public void parseLoginResponse(String response) {
            super.parseLoginResponse(response);
            if (AccountCenter.isLogin()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    }
}
