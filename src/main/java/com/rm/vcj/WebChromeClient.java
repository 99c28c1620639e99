/*
 * Routes JavaScript alert, confirm and prompt calls into JsDialogHelper with the pending result,
 * message, page URL and a per-kind code of 1, 2 or 3; only prompt passes a default value.
 */
package com.rm.vcj;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    /**
     * Returning true claims the dialog, so WebView waits for the result to be confirmed or
     * cancelled.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult r) {
        new JsDialogHelper(r, 1, null, message, url).showDialog(view.getContext());
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult r) {
        new JsDialogHelper(r, 2, null, message, url).showDialog(view.getContext());
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult r) {
        new JsDialogHelper(r, 3, defaultValue, message, url).showDialog(view.getContext());
        return true;
    }
}
