/*
 * Drives a HyView as a plain browser page and gives the view its lifecycle hooks. doOpenUrl must
 * run first: it wires the bar's back button, finds the title text and attaches the title listener
 * before it loads the url. Resume and pause go to the inner engine view, which is found under the
 * pub_hy_prview id inside the HyPRWebView. onDestroy detaches the listener again. The title text
 * changes only through onReceivedTitle.
 */
package com.lantalio.atom.browser.patch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.hy.R;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.hywebview.HyIWebView;

/**
 * Runs a HyView as a plain browser page: its url in the web view under the browser bar, whose back
 * button is the activity's back press and whose title follows the page's title.
 */
public class QWebPatch {

    private HyView hyView;
    /**
     * Kept from the constructor. No method here reads it.
     */
    private QWebInfo qWebInfo;
    private HyPRWebView webView;
    private TextView txTitle;
    private WebViewStateListener titleListener;

    public QWebPatch(HyView hyView, QWebInfo qWebInfo) {
        this.hyView = hyView;
        this.qWebInfo = qWebInfo;
        // The web view is taken once, when the patch is made, so the HyView must already contain
        // it.
        this.webView = hyView.getHyPRWebView();
    }

    public void doOpenUrl() {
        // The HyView must have been inflated with an Activity as its context, or this cast throws
        // ClassCastException.
        final Activity activity = (Activity) hyView.getContext();
        View btnBack = hyView.findViewById(R.id.atom_browser_btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's back button behaves exactly like the system back key, so the activity
                // decides between going back in history and closing the page.
                activity.onBackPressed();
            }
        });
        txTitle = (TextView) hyView.findViewById(R.id.atom_browser_txTitle);
        // The listener is attached before loadUrl so the first title the page reports already
        // reaches the bar.
        titleListener = new TitleStateListener();
        webView.addWebViewStateListener(titleListener);
        webView.loadUrl(hyView.getUrl());
    }

    public boolean canGoBack() {
        // Delegates to the web view's own history. A caller can use this to go back inside the
        // page before closing it.
        return webView.canGoBack();
    }

    public void onResume() {
        // Resume and pause go to the engine view found inside the HyPRWebView, not to the
        // HyPRWebView itself.
        getEngine().onResume();
    }

    public void onPause() {
        getEngine().onPause();
    }

    public void onDestroy() {
        // Detaches the same listener object that doOpenUrl attached. It must come after doOpenUrl,
        // which is where titleListener is set.
        webView.removeWebViewStateListener(titleListener);
    }

    /**
     * The browser page starts no activity of its own, so a result needs nothing here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private HyIWebView getEngine() {
        // Looks up the child with the pub_hy_prview id inside the web view and casts it to
        // HyIWebView. This throws ClassCastException if that child is not one.
        return (HyIWebView) webView.findViewById(R.id.pub_hy_prview);
    }

    /**
     * Only onReceivedTitle acts. The other page events are ignored.
     */
    private class TitleStateListener implements WebViewStateListener {

        @Override
        public void onPageStarted(View view, String url) {
        }

        @Override
        public void onPageStopped(View view, String url) {
        }

        @Override
        public void onJsPrompt(View view, String message) {
        }

        @Override
        public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedTitle(View view, String title) {
            txTitle.setText(title);
        }
    }
}
