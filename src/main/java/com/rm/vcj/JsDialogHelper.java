/*
 * Turns a page's JavaScript alert, confirm or prompt into an AlertDialog and settles the JsResult
 * according to how the dialog closes. The constructor only stores what the WebView handed over.
 * showDialog then picks the buttons and the text field by type, builds the dialog and shows it.
 */
package com.rm.vcj;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a page's alert (type 1), confirm (type 2) or prompt (type 3) as a native dialog and always
 * completes its result: OK confirms (a prompt with the typed text), Cancel or dismissing cancels.
 */
public class JsDialogHelper {
    private final JsResult result;
    private final int type;
    private final String defaultValue;
    private final String message;
    private final String url;

    public JsDialogHelper(JsResult result, int type, String defaultValue, String message, String url) {
        this.result = result;
        this.type = type;
        this.defaultValue = defaultValue;
        this.message = message;
        this.url = url;
    }

    public void showDialog(Context context) {
        // Only a prompt gets a text field. For any other type, input stays null, and it is read
        // only under the same type == 3 test, so it is never dereferenced.
        final EditText input = type == 3 ? new EditText(context) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(url)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a tap outside closes the dialog without a button, so this listener
                    // still settles the result.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast holds only when a type 3 caller passed a JsPromptResult.
                        // Whatever the field then holds, typed text or the untouched default,
                        // becomes the prompt's answer.
                        if (type == 3) {
                            ((JsPromptResult) result).confirm(input.getText().toString());
                        } else {
                            result.confirm();
                        }
                    }
                });
        // An alert shows OK alone, so dismissing it is its only way to cancel.
        if (type != 1) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }
        if (type == 3) {
            input.setText(defaultValue);
            builder.setView(input);
        }
        builder.show();
    }
}
