/*
 * Shows a web page whose title and URL come from WebPresenter, with JavaScript enabled. A private
 * WebViewClient hands each link navigation to an external app through ACTION_VIEW. It shows the
 * progress bar while a page loads and hides it when loading finishes. On an error it hides the web
 * view and shows the base activity's connection-error toast. The WebView is paused and resumed
 * along with the activity.
 */
package ch.albenor.pathshare.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.presenters.WebPresenter;
import ch.albenor.pathshare.view.ContentView;

public class WebViewActivity extends PresenterActivity<WebPresenter> implements ContentView {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected WebPresenter createPresenter() {
        return new WebPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The presenter already exists here because the base onCreate created it.
        setTitle(getPresenter().getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient());
        // The client's callbacks arrive on the UI thread after this method returns, by which time
        // progressBar is set below.
        webView.loadUrl(getPresenter().getUrl());

        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the WebView pause what it can while the screen is hidden; onResume resumes it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Declared as an inner class so it can reach progressBar, webView and showError of the
     * enclosing activity.
     */
    private class LoadingWebViewClient extends WebViewClient {
        // Links are opened outside of the app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            Intent showLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(showLinkIntent);

            // Returning true stops the WebView from loading the URL itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hides the failed page. showError then shows the connection-error toast.
            webView.setVisibility(View.INVISIBLE);
            showError();
        }
    }
}
