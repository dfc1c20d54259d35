/*
 * Web view for onscreen workflow steps that enables JavaScript and exposes a bridge object named
 * Android. Through it the page reports form data and asks the app to store values, read them back,
 * describe the current context or open the scanner. Callers load a page with
 * loadUrlWithJavaScript, which remembers the listener that bridge callbacks notify. They must call
 * setActivity before the page uses those calls, since the bridge posts its replies and the scanner
 * launch through that activity. Replies to GET and CONTEXT requests go back into the page by
 * loading a javascript: URL that calls the named callback with escaped JSON.
 */
package com.lorbera.workflowtogo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowStepFragment;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.OnWebFormDataLoadedListener;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoWebViewClient;
import com.lorbera.workflowtogo.workflowtogo;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * I take care of displaying web forms of onscreen steps
 */
public class WorkflowStepWebView extends WebView {

    /**
     * Replaced on each loadUrlWithJavaScript call, so only the most recently supplied listener
     * receives bridge callbacks.
     */
    private OnWebFormDataLoadedListener listener;
    private Activity activity;

    public WorkflowStepWebView(Context context) {
        super(context);
        init();
    }

    public WorkflowStepWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkflowStepWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors, so every instance gets JavaScript, the logging chrome
     * client, the LOADING tag and the Android bridge however it is created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        setWebViewClient(new WorkflowToGoWebViewClient(getContext()));
        setWebChromeClient(new LogMessageWebChromeClient());
        setTag(Constants.LOADING);
        // The page reaches MyJavaScriptInterface as window.Android; on recent Android versions
        // only methods annotated with @JavascriptInterface can be called from it.
        addJavascriptInterface(new MyJavaScriptInterface(this), "Android");
    }

    /**
     * @param activity context used for manipulating the current view of the webpage
     */
    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * I wrapped WebView's loadUrl(...) with my listener
     * @param url url of the page I want to load
     * @param listenerToSet listener, which I will inform about a success with loading the page
     */
    public void loadUrlWithJavaScript(String url, OnWebFormDataLoadedListener listenerToSet) {
        // Set before loadUrl, so a callback fired by the page while loading already finds the new
        // listener.
        listener = listenerToSet;
        loadUrl(url);
    }

    private class MyJavaScriptInterface {

        /**
         * View that receives the javascript: replies; init passes the outer view itself.
         */
        private WebView webview;

        public MyJavaScriptInterface(WebView webview) {
            this.webview = webview;
        }

        @JavascriptInterface
        public void isDesignerPage(String result) {
            // Unlike getFormData, this calls the listener directly on the bridge's calling thread,
            // which for WebView JavaScript interfaces is not the UI thread.
            if (listener != null) {
                listener.onWebFormDataLoaded(result);
            }
        }

        @JavascriptInterface
        public void getFormData(final String result) {
            if (listener != null) {
                // Moving to the UI thread lets the listener touch views; this needs setActivity to
                // have been called.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWebFormDataLoaded(result);
                    }
                });
            }
        }

        @SuppressWarnings("unused")
        public void processHTML(String html) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("HTML").setMessage(html).setPositiveButton(android.R.string.ok, null).setCancelable(false)
                    .create().show();
        }

        @JavascriptInterface
        public void handleAPICall(String APICall) {
            System.out.println("APICALL: " + APICall);
            // Text before the first ';' picks the action and the rest is its argument, e.g.
            // "GET;a:b,cb" gives handle "GET" and method "a:b,cb".
            String handle = APICall.substring(0, APICall.indexOf(";"));
            String method = APICall.substring(APICall.indexOf(";") + 1);

            if (handle.equalsIgnoreCase("SET")) {
                // SET takes comma-separated key:value pairs; splitting each pair with limit 2
                // keeps colons inside the value, so "x:1:2" stores "1:2" under key x, while a
                // comma always starts a new pair.
                String[] keyValues = method.split(",");
                for (String keyValue : keyValues) {
                    String[] keyAndValue = keyValue.split(":", 2);
                    // Keys get Constants.API_STORAGE_PREFIX, the same prefix GET reads with, so
                    // page data stays apart from the app's other preferences.
                    Utils.putValueToSPreffs(getContext(), Constants.API_STORAGE_PREFIX + keyAndValue[0], keyAndValue[1]);
                }

            } else if (handle.equalsIgnoreCase("GET")) {
                // GET expects colon-separated keys, a comma, then the callback name: "a:b,onData"
                // reads keys a and b and calls onData.
                final String callback = method.substring(method.indexOf(",") + 1);
                String keys = method.substring(0, method.indexOf(","));
                ArrayList<String> keysList = new ArrayList<String>();
                for (String key : keys.split(":")) {
                    keysList.add(Utils.getStringFromSPreffs(getContext(), Constants.API_STORAGE_PREFIX + key));
                }
                // Values keep the order of the requested keys, so the page can match them by
                // position.
                final JSONArray json = new JSONArray(keysList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is escaped before being wrapped in single quotes, so quotes or
                        // backslashes in stored values cannot end the string literal early; the
                        // page receives a string to parse, not an object.
                        webview.loadUrl("javascript:" + callback + "('" + escapeForJsString(json.toString()) + "')");
                    }
                });

            } else if (handle.equalsIgnoreCase("CONTEXT")) {
                // CONTEXT takes only the callback name as its argument.
                final String callback = method;
                final JSONObject json = new JSONObject();
                JSONObject context = new JSONObject();
                JSONObject gps = new JSONObject();
                try {
                    context.put("role", Utils.getStringFromSPreffs(workflowtogo.getInstance(),
                            "currently_used_role"));
                    // Tag and coordinates are added only when the static fields in
                    // WorkflowDetailsFragment are non-empty; the gps object is always included,
                    // and stays empty when there are no coordinates.
                    if (!WorkflowDetailsFragment.TAGOrigin.equalsIgnoreCase("")) {
                        context.put("tag", WorkflowDetailsFragment.TAGOrigin);
                    }
                    context.put("owner", Utils.getStringFromSPreffs(workflowtogo.getInstance(),
                            "owner"));
                    context.put("organization", Utils.getStringFromSPreffs(workflowtogo.getInstance(),
                            "currently_used_org"));
                    if (!WorkflowDetailsFragment.GPSCoordinates.equalsIgnoreCase("")) {
                        // Coordinates are held as "lat,lon": "48.1,17.1" yields lat "48.1" and lon
                        // "17.1", both stored as strings.
                        String lat = WorkflowDetailsFragment.GPSCoordinates.split(",")[0];
                        String lon = WorkflowDetailsFragment.GPSCoordinates.split(",")[1];
                        gps.put("lat", lat);
                        gps.put("lon", lon);
                    }
                    context.put("gps", gps);
                    json.put("context", context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:" + callback + "('" + escapeForJsString(json.toString()) + "')");
                    }
                });
            }
        }

        /**
         * Escapes text so it survives being placed inside a single-quoted JavaScript string literal
         */
        private String escapeForJsString(String text) {
            // Backslashes are doubled before quotes are escaped, because the other order would
            // double the backslash added for each quote; it's becomes it\'s.
            return text.replace("\\", "\\\\").replace("'", "\\'");
        }

        @JavascriptInterface
        public void handleWebViewScan(String scanButtonId) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
            // The scanner opens only from MainActivity, which receives the result under request
            // code 0; any other host activity gets an error toast.
            if (activity instanceof MainActivity) {
                // Stores the originating view and button id in static fields of
                // WorkflowStepFragment before launching, so they are available when the scan
                // result comes back.
                WorkflowStepFragment.webViewInFocus = webview;
                WorkflowStepFragment.scanButtonIDInFocus = scanButtonId;
                Intent intent = new Intent(activity, ScanView.class);
                activity.startActivityForResult(intent, 0);
                MainActivity.VIEW_PRESENTED = true;
            } else {
                Toast.makeText(getContext(),getResources().getString(R.string.error_starting_in_workflow_scanner), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Necessary for reporting javascript from inside of the webpage
     */
    private class LogMessageWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("WebViewLog", consoleMessage.message() + " from line " + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());

            // Returning true marks the message as handled, so the default console handling is
            // skipped.
            return true;
        }
    }
}
