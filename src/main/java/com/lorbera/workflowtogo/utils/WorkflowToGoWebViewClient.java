/*
 * Routes navigation inside a WebView: tel: links open the dialer, mailto: links open an email
 * chooser, and every other URL is loaded back into the same view with no-cache headers. The page
 * start and finish callbacks set the view's tag to LOADING and then READY, so code holding the
 * view can read its load state. HTTP auth requests are first answered with credentials stored per
 * host, and otherwise with a dialog that stores what is typed. Any SSL error cancels the load.
 */
package com.lorbera.workflowtogo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import eu.newish.workflowtogo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends WebViewClient to optimize showing WFTG web content
 */
public class WorkflowToGoWebViewClient extends WebViewClient {

    private Context mContext;
    /**
     * Counts auth requests across calls and hosts; it is reset only when stored credentials have
     * already been tried once and the dialog is shown.
     */
    private int authenticationTries = 0;    //number of authentication tries

    public WorkflowToGoWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Intent externalIntent;
        Map<String, String> headers;

        // The dialer is started even when the SIM is not ready; the toast only warns that a call
        // may not go through.
        if (url.startsWith("tel:")) {
            //call to number
            if (!isTelephonyEnabled()) {
                Toast.makeText(mContext, R.string.call_number_error, Toast.LENGTH_SHORT).show();
            }
            externalIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                mContext.startActivity(externalIntent);
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.call_number_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else if (url.startsWith("mailto:")) {
            //send email
            externalIntent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
            externalIntent.setType("message/rfc822");
            String[] s = url.split(":");
            if (s.length > 1) {
                String emailAddress = s[1];
                externalIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                mContext.startActivity(Intent.createChooser(externalIntent, mContext.getResources().getString(R.string.send_email_chooser)));
            }
        } else {
            //normal webpage
            headers = new HashMap<String, String>(2);
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-cache");
            // The no-cache headers ask the server for fresh content on each navigation.
            view.loadUrl(url, headers);
        }

        // Returning true in all three branches tells the WebView this client handled the URL, so
        // the view never loads it by itself.
        return true;
    }

    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.setTag(Constants.READY);
        // Passing true also deletes cached files on disk, so every finished page leaves no cache
        // behind.
        view.clearCache(true);
    }

    @Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d("Load error", "Received error: " + description);
	}

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        // Keys are the host followed by "username" or "password", so each host keeps its own
        // credentials.
        String username = Utils.getStringFromSPreffs(mContext, host + "username");
        String password = Utils.getStringFromSPreffs(mContext, host + "password");

        authenticationTries ++;

        if (username != null && password != null) {

            // Trace with stored credentials: the first request makes the count 1 and proceeds with
            // them; if the server asks again, the count is 2 and the dialog replaces them.
            if (authenticationTries > 1) {

                showAuthenticationChallengeDialog(handler, host);
                authenticationTries = 0;

            } else {
                //use stored credentials
                handler.proceed(username, password);
            }

        } else {

            showAuthenticationChallengeDialog(handler, host);

        }
    }

    private void showAuthenticationChallengeDialog(final HttpAuthHandler handler, final String host) {
        //insert user name & password
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View authDialog = inflater.inflate(R.layout.auth_challenge_dialog, null);

        builder.setView(authDialog)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String username = ((EditText) authDialog.findViewById(R.id.username)).getText().toString();
                        String password = ((EditText) authDialog.findViewById(R.id.password)).getText().toString();
                        // The typed values are saved after proceeding, so the next request for
                        // this host reads them.
                        handler.proceed(username, password);
                        Utils.putValueToSPreffs(mContext, host + "username", username);
                        Utils.putValueToSPreffs(mContext, host + "password", password);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                // Cancel, or the back button, answers the request so the page load ends.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
        builder.show();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // No error is ever accepted; the page load simply stops.
        handler.cancel();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Paired with READY in onPageFinished, this marks the view as busy until the page ends.
        view.setTag(Constants.LOADING);
    }
}
