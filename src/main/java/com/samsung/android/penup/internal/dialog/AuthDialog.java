/*
 * Runs a browser-based token sign-in inside a dialog and reports the outcome through the client's
 * connection callback. Launching first loads a blank page; when that page finishes, the
 * authorization URL built at construction is loaded and the dialog is shown. The web client then
 * sorts each navigation: an error page or a load failure reports an error and closes the dialog,
 * and the redirect URI is checked against the stored state and reports success or failure. Store
 * links open outside the dialog, and every other URL loads in the same view. A counter of
 * login-page loads keeps the spinner up until the last of them has finished.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.internal.sso.AuthUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthDialog extends BaseDialog {

    /**
     * The login and error page prefixes are built from this URL by replacing its path, so they
     * share its host.
     */
    private static final String OAUTH_URL = "https://apis.penup.com/oauth/authorize";
    private static final String OAUTH_REDIRECT_URI = "penup://success";
    private static final String BLANK_PAGE_URL = "about:blank";
    private static final String GOOGLE_PLAY_WEB_URL =
            "https://play.google.com/store/apps/details?id=com.sec.penup";
    private static final String GOOGLE_PLAY_APP_URI =
            "market://details?id=com.sec.penup";
    private static final String QUERY_KEY_RESPONSE_TYPE = "response_type";
    private static final String QUERY_VALUE_TOKEN = "token";
    private static final String QUERY_KEY_CLIENT_ID = "client_id";
    private static final String QUERY_KEY_REDIRECT_URI = "redirect_uri";
    private static final String QUERY_KEY_SCOPE = "scope";
    private static final String QUERY_KEY_STATE = "state";

    private StringBuilder mAuthRequestUrl;
    private String mState;
    private PenupClient.ConnectionCallback mConnectionCallback;
    private WebView mWebView;

    /**
     * Counts login-page loads that have started but whose delayed finish check has not yet run.
     */
    private AtomicInteger mProgressDialogCount = new AtomicInteger(0);
    /**
     * Stays false until the first page finishes after a launch, so that finish triggers loading of
     * the authorization URL.
     */
    private AtomicBoolean mIsCleaned = new AtomicBoolean(false);

    public AuthDialog(PenupClient client, PenupClient.ConnectionCallback connectionCallback)
            throws NullPointerException {
        super(client);

        // This must run before setContentView below, because a window feature cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mPenupClient = client;
        mConnectionCallback = connectionCallback;

        // Only a real cancel, such as the back key, reaches this listener; the dismiss() calls in
        // the web client close the dialog without sending code 3002.
        setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    AuthUtil.sendErrorResult(mConnectionCallback,
                            3002,
                            "The authentication is canceled.");
                }
        });
        // The URL is built once per dialog, so the state value stays the same across relaunches of
        // this instance.
        createOAuthRequestUrl();

        mWebView = new WebView(client.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mWebView.setWebViewClient(new AuthWebViewClient());
        setContentView(mWebView);
    }

    /**
     * Builds the implicit-grant request (response type token) from the client id, the redirect
     * URI, the client's scopes and a fresh state value. The state is kept in mState so the
     * redirect can be matched to this request.
     */
    private void createOAuthRequestUrl() {
        String clientId = mPenupClient.getClientId();
        mAuthRequestUrl = new StringBuilder(OAUTH_URL);
        mAuthRequestUrl.append("?");
        AuthUtil.addQueryString(mAuthRequestUrl, QUERY_KEY_RESPONSE_TYPE, QUERY_VALUE_TOKEN);
        AuthUtil.addQueryString(mAuthRequestUrl, QUERY_KEY_CLIENT_ID, clientId);
        AuthUtil.addQueryString(mAuthRequestUrl, QUERY_KEY_REDIRECT_URI, OAUTH_REDIRECT_URI);
        AuthUtil.addQueryString(mAuthRequestUrl, QUERY_KEY_SCOPE,
                AuthUtil.createScopeList(mPenupClient.getScopeList()));
        mState = AuthUtil.createState();
        AuthUtil.addQueryString(mAuthRequestUrl, QUERY_KEY_STATE, mState);
        mAuthRequestUrl.deleteCharAt(mAuthRequestUrl.length() - 1);
    }

    /**
     * The dialog is not shown here; it is shown only after the blank page finishes loading, in
     * onPageFinished.
     */
    public void launchAuthDialog() {
        mIsCleaned.set(false);
        mWebView.loadUrl(BLANK_PAGE_URL);
    }

    private void showWebView() {
        mWebView.loadUrl(mAuthRequestUrl.toString());
        // showDialog sizes the window and locks the orientation, and it does nothing if the dialog
        // is already showing.
        showDialog();
        mProgressDialogHelper.showProgressDialog(true);
    }

    /**
     * Clears every cookie of the app's web views, not only those of this dialog.
     */
    public void removeCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    public class AuthWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Count pending login page loads
            if (url.startsWith(OAUTH_URL.replace("oauth/authorize", "login"))) {
                mProgressDialogCount.incrementAndGet();
            }
            // The spinner is shown for every page start, but login pages also raise the counter so
            // their finish can be tracked.
            mProgressDialogHelper.showProgressDialog(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(OAUTH_URL.replace("oauth/authorize", "error"))) {
                ResponseResult resultInfo = AuthUtil.parseErrorUrl(url);
                AuthUtil.sendErrorResult(mConnectionCallback, resultInfo.getCode(),
                        resultInfo.getMessage());
                mProgressDialogHelper.dismissProgressDialog();
                dismiss();
            } else if (url.startsWith(OAUTH_REDIRECT_URI)) {
                // Success is posted through a Handler, so onConnected runs after this method
                // returns and after the dismiss below.
                if (AuthUtil.parseRedirectUrl(url, mState, mPenupClient)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionCallback.onConnected();
                        }
                    });
                } else {
                    AuthUtil.sendErrorResult(
                            mConnectionCallback, 3001,
                            "The authentication error occurred.");
                }
                mProgressDialogHelper.dismissProgressDialog();
                dismiss();
            } else if(url.startsWith(GOOGLE_PLAY_WEB_URL)) {
                try {
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(GOOGLE_PLAY_APP_URI));
                    mContext.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(launchIntent);
                }
            } else {
                // Returning true stops the view's own navigation, so every page that should load
                // in the dialog must be loaded here.
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Any finish of the blank page loads the authorization URL again. For example, launch
            // loads blank, its finish sets the flag and loads the sign-in URL, and that page's
            // finish then takes the else branch and hides the spinner.
            if (!mIsCleaned.get() || url.equals(BLANK_PAGE_URL)) {
                mIsCleaned.set(true);
                showWebView();
            } else {
                if (url.startsWith(OAUTH_URL.replace("oauth/authorize", "login"))) {
                    // Dismiss the progress dialog only after the last pending login load
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With two login loads started the count is 2: the first delayed check
                            // leaves 1 and keeps the spinner, and the second reaches 0 and hides
                            // it.
                            if (0 == mProgressDialogCount.decrementAndGet()) {
                                mProgressDialogHelper.dismissProgressDialog();
                            }
                        }
                    }, 1500);
                } else {
                    mProgressDialogHelper.dismissProgressDialog();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error, including one on a sub-page, ends the flow with code 3001.
            AuthUtil.sendErrorResult(mConnectionCallback, 3001,
                    "The authentication error occurred.");
            mProgressDialogHelper.dismissProgressDialog();
            dismiss();
        }
    }
}
