/*
 * Loads a Content's text as a URL into a configured WebView, with a progress bar, and keeps hold
 * of an HTML5 video it shows. onPageSelected loads once per view and defers through pendingSelect
 * to onCreateView when the WebView isn't built yet. The WebViewClient keeps every navigation in
 * the same WebView. The chrome client drives the progress bar and captures a VideoView shown as a
 * custom view, which is then stopped or paused on focus loss, window close, onPause and view
 * destruction.
 */
package com.eltetor.redditswipe.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.model.Content;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;

/**
 * Page that loads the content's text as a URL into a WebView. Loading starts on the first
 * onPageSelected once the view exists, or on every onPageVisible.
 */
public class ContentFragment extends VerticalScreenSlidePageFragment {

    private static final String logTag = ClassNames.simpleNameOf(ContentFragment.class);

    WebView webView;
    ProgressBar progressBar;
    private Content content;
    /**
     * Set only by onShowCustomView, and cleared in onDestroyView.
     */
    VideoView videoView = null;

    private boolean selected = false;
    private boolean pendingSelect = false;

    public enum MESSAGES {
        CONTENT
    }

    /**
     * Enables JavaScript, DOM storage and plugins. The wide viewport with overview mode fits the
     * page width, and pinch zoom works while the on-screen zoom buttons stay hidden. The
     * background is black with an alpha of 1 out of 255.
     */
    private void configureWebView(WebView webView) {
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setDomStorageEnabled(true);
        webView.setPadding(0, 0, 0, 0);
        webView.setDrawingCacheEnabled(true);
        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_AUTO);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    /**
     * Needs webView and progressBar from onCreateView. Each call reconfigures the WebView and
     * installs fresh listeners before loading.
     */
    private void loadContent() {
        configureWebView(webView);
        webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus stops the captured video, if one was taken.
                if (!hasFocus && videoView != null) {
                    videoView.stopPlayback();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // A video is taken only when the custom view is a FrameLayout whose focused child
                // is a VideoView. It is removed from that frame and started.
                if (view instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) view;
                    if (frame.getFocusedChild() instanceof VideoView) {
                        videoView = (VideoView) frame.getFocusedChild();
                        frame.removeView(videoView);
                        videoView.start();
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Non-positive progress is raised to 2, the same starting value loadContent sets.
                // So 0 shows as 2, and 100 is set and then hides the bar.
                if (newProgress <= 0) {
                    newProgress = 2;
                }

                // A bar hidden by an earlier finished load shows again once a new load reports
                // under 100.
                if (newProgress < 100) {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Set when a page load finishes without an override in between
            private boolean onPageFinished = false;
            // Set when a URL is overridden while a page is still loading
            private boolean overrodeUrl = false;

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // In a normal load, onPageStarted clears onPageFinished and this finish sets it.
                // After a mid-load override, the first finish leaves onPageFinished false and only
                // clears overrodeUrl, so it is the next finish that sets it.
                if (!overrodeUrl)
                    onPageFinished = true;
                if (!onPageFinished || overrodeUrl)
                    overrodeUrl = false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Set onPageFinished to false so that we can determine if the URL is
                // being overrided in the middle of a load
                onPageFinished = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A new URL requested before the current page finished counts as an override
                if (!onPageFinished) {
                    overrodeUrl = true;
                }
                // Reset onPageFinished so that it's ready for use in the new pageload
                onPageFinished = false;
                // Loads into the fragment's webView field rather than the view parameter.
                // Returning true keeps the system from handling the URL itself.
                webView.loadUrl(url);
                return true;
            }
        });

        // The bar starts at 2, before the first progress callback arrives.
        progressBar.setProgress(2);
        webView.loadUrl(content.getText());
        // The visibility changes run through the activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // content must already be set by onCreate, because its text is read here for the log.
        Logger.logInfo(logTag, "Creating content " + content.getText());
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.content_page, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingWebPageProgress);
        webView = (WebView) rootView.findViewById(R.id.webview);

        // A selection that came before the view existed is replayed now that webView is set, and it
        // loads the content.
        if (pendingSelect) {
            onPageSelected();
        }
        return rootView;
    }

    @Override
    public void onPageVisible() {
        loadContent();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // A saved state replaces the arguments when present. Both are read under the
        // MESSAGES.CONTENT name.
        if (bundle != null) {
            args = bundle;
        }

        this.content = args.getParcelable(MESSAGES.CONTENT.name());
    }

    @Override
    public void onPageSelected() {
        Logger.logInfo(logTag, "Selected content " + content.getText());
        // The flag is set only when the load really runs, so a selection that comes before the view
        // exists can still load later.
        if (!selected) {
            if (webView == null) {
                Logger.logInfo(logTag, "web view is null");
                pendingSelect = true;
            } else {
                Logger.logInfo(logTag, "Actually creating view");
                selected = true;
                loadContent();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(MESSAGES.CONTENT.name(), content);
    }

    @Override
    public void onDestroyView() {
        // The video is paused and the WebView destroyed before super. The references and flags are
        // cleared afterwards so that a new view starts unloaded.
        if (videoView != null) {
            videoView.pause();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
        webView = null;
        videoView = null;
        pendingSelect = false;
        selected = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the captured video is paused when the fragment pauses.
        if (videoView != null) {
            videoView.pause();
        }
    }
}
