/*
 * Stand-in for the WebView's browser engine (Chromium), which the host can't run: a Robolectric
 * shadow of WebView, registered in robolectric.properties (shadows=). Each loadUrl is played as
 * a browser plays it, later on the main thread: the page starts; an http(s) page is fetched, and
 * a redirect it answers with is first offered to the WebViewClient (shouldOverrideUrlLoading),
 * then followed if the client leaves it; the page finishes, or onReceivedError when it can't be
 * fetched. Nothing is rendered.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(WebView.class)
public class ShadowBrowser extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                browse(url);
            }
        });
    }

    private void browse(String url) {
        WebView view = (WebView) realView;
        WebViewClient client = getWebViewClient();
        if (client == null) {
            return;
        }
        client.onPageStarted(view, url, null);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status / 100 == 3 && location != null) {
                    // Only the String form of shouldOverrideUrlLoading is called here. Android's
                    // WebView calls the WebResourceRequest form, whose default passes the call on
                    // to this one, so a client that overrides only that form is never asked here.
                    if (!client.shouldOverrideUrlLoading(view, location)) {
                        loadUrl(location);
                    }
                    return;
                }
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                return;
            }
        }
        client.onPageFinished(view, url);
    }
}
