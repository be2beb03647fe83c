/*
 * A WebView that configures itself the same way from each of its three constructors through
 * initialise(). It enables JavaScript, file access and plugins, switches to software rendering on
 * Honeycomb and later, and clears its cache. Its WebViewClient keeps every link inside the view
 * and passes page load errors to an optional PageLoadErrorListener. Its WebChromeClient sends the
 * page's console output to the app log.
 */
package com.ralnora.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ralnora.log.Logger;

public class CustomWebView extends WebView
{
    /**
     * Stays null until setPageLoadErrorListener is called, and load errors are not reported until
     * then.
     */
    private PageLoadErrorListener listener;

    public interface PageLoadErrorListener
    {
        void onPageLoadError();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialise();
    }

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialise();
    }

    public CustomWebView(Context context)
    {
        super(context);

        initialise();
    }

    public void setPageLoadErrorListener(PageLoadErrorListener listener)
    {
        this.listener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initialise()
    {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setAppCacheMaxSize(1024 * 1024); // 1MB
        getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        getSettings().setAppCacheEnabled(true);
        // Pages are fetched from the network rather than the cache, even though the application
        // cache is enabled above.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Layer types exist only from API 11, which is why the version check is needed.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The true argument also removes cached files on disk, not only those in memory.
        clearCache(true);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new CustomWebViewClient());
        setWebChromeClient(new CustomWebChromeClient());
    }

    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false lets this view load the URL itself instead of handing it to another
            // app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (listener != null)
            {
                listener.onPageLoadError();
            }
        }
    }

    private class CustomWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            Log.d(Logger.TAG, cm.message() + " -- From line "
                                         + cm.lineNumber() + " of "
                                         + cm.sourceId());
            // Returning true marks the message as handled, so the default console logging is
            // skipped.
            return true;
        }
    }
}
