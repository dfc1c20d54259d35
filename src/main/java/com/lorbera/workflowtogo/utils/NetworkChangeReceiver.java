/*
 * Tracks whether the app can reach its API and shows the result as a coloured status banner in the
 * main activity. A connectivity broadcast or a direct handleNetwork call does one of two things:
 * it shows the lost status and schedules a retry, or it starts an AsyncNetworkChecker, which times
 * an API connection check. networkTimerStop turns the response code and the elapsed time into a
 * status. Any failure re-arms the same retry, so checks repeat every CONNECTION_TIMEOUT until one
 * succeeds. All state is static and shared.
 */
package com.lorbera.workflowtogo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.lorbera.workflowtogo.MainActivity;

import eu.newish.workflowtogo.R;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Set from outside. While it is null, nothing on screen changes and networkTimerStop does
     * nothing, so a failed check schedules no further retry.
     */
    public static MainActivity main = null;
    /**
     * The banner is redrawn only when a new status text differs from this one, ignoring case.
     */
    private static String currentStatus = "";
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, and
     * networkCheckTimer runs on that thread.
     */
    private static final Handler timerHandler = new Handler();
    /**
     * Each run starts a new checker, since an AsyncTask instance can execute only once.
     */
    private static Runnable networkCheckTimer = new Runnable() {
        @Override
        public void run() {
            new AsyncNetworkChecker().execute();
        }
    };
    /**
     * Start time of the latest check in milliseconds. It is shared by all checks and set in
     * onPreExecute.
     */
    private static long networkCheckStartTime = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {
        handleNetwork(context);
    }

    /**
     * Always returns true, whatever the connection state. Connection types not listed here do
     * nothing.
     */
    public static boolean handleNetwork(final Context context) {
        int condition = networkCondition(context);

        switch (condition) {
            case -1:
                // no network - timer
                handleNetworkError();
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                new AsyncNetworkChecker().execute();
                break;
        }
        return true;
    }

    /**
     * @return type network when connected, -1 otherwise
     */
    public static int networkCondition(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        // A network that is still connecting counts as connected, so it gets a real check instead
        // of the lost status.
        return !isConnected ? -1 : networkInfo.getType();
    }

    private static void handleNetworkError() {
        if (main != null) {
            animateNetworkStatusView(main.getResources().getString(R.string.network_status_lost), Color.RED, false);
        }
        // The retry runs CONNECTION_TIMEOUT (8000 ms) later and starts a new check.
        timerHandler.postDelayed(networkCheckTimer, Constants.CONNECTION_TIMEOUT);
    }

    public static void networkTimerStart() {
        // start timer
        networkCheckStartTime  = System.currentTimeMillis();
    }

    public static void networkTimerStop(String responseCode) {
        if (main != null) {
            long networkTime = System.currentTimeMillis() - networkCheckStartTime;

            // Any pending retry is cancelled first, so a success leaves no timer running and a
            // failure re-arms only the one posted by handleNetworkError.
            timerHandler.removeCallbacks(networkCheckTimer);

            switch (Integer.parseInt(responseCode)) {

                // HTTP codes that prove the server was reached
                case 200:
                case 204:
                case 208:
                case 304:
                case 400:
                case 401:
                case 402:
                case 404:

                    // For example, 1500 ms shows excellent, 2500 ms average and 5000 ms poor,
                    // while 9000 ms is handled as lost even though the server answered.
                    if (networkTime < Constants.CONNECTION_AVERAGE) {
                        // animate to high
                        animateNetworkStatusView(main.getResources().getString(R.string.network_status_excellent), Color.GREEN, true);
                    } else if (networkTime < Constants.CONNECTION_POOR) {
                        // animate to average
                        animateNetworkStatusView(main.getResources().getString(R.string.network_status_average), Color.YELLOW, true);
                    } else if (networkTime < Constants.CONNECTION_TIMEOUT) {
                        // animate to poor
                        animateNetworkStatusView(main.getResources().getString(R.string.network_status_poor), Color.YELLOW, true);
                    } else {
                        // handle as down
                        handleNetworkError();
                    }
                    break;

                // Any other code counts as no network, shows the lost status and re-arms the
                // retry.
                default:
                    // bad network or no network -> restart timer
                    handleNetworkError();
                    break;
            }
        }
    }

    /**
     * Returns false only when main is null. Repeating the current status only logs it. When hide
     * is set, the fade-out is posted NETWORK_STATUS_DELAY (3000 ms) after the 1250 ms fade-in
     * starts, so the banner stays fully visible for about 1750 ms.
     */
    private static boolean animateNetworkStatusView(String status, int color, boolean hide) {
        boolean result = false;
        if (main != null) {
            result = true;
            // find the status text view
            final TextView statusView = (TextView) main.findViewById(R.id.statusTextView);
            final TextView typeView = (TextView) main.findViewById(R.id.typeView);
            final AlphaAnimation fadeInAnimation = new AlphaAnimation(statusView.getAlpha(), 1.0f);
            fadeInAnimation.setDuration(1250);
            fadeInAnimation.setStartOffset(0);
            // Fill-after keeps the end alpha, so a faded-out banner stays hidden until the next
            // change of status.
            fadeInAnimation.setFillAfter(true);
            final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(1250);
            fadeOutAnimation.setStartOffset(0);
            fadeOutAnimation.setFillAfter(true);
            if (!currentStatus.equalsIgnoreCase(status)) {
                // hide last state if any
                statusView.setAlpha(1);
                typeView.setAlpha(1);
                // change status
                statusView.setBackgroundColor(color);
                statusView.setText(status);
                // show animation
                statusView.startAnimation(fadeInAnimation);
                typeView.startAnimation(fadeInAnimation);
                // update current status
                currentStatus = status;
                // check if hide needed
                if (hide) {
                    // create a handler to post messages to the main thread
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // start animation, unless another status has been shown since
                            if (currentStatus.equalsIgnoreCase(status)) {
                                typeView.startAnimation(fadeOutAnimation);
                                statusView.startAnimation(fadeOutAnimation);
                            }
                        }
                    }, Constants.NETWORK_STATUS_DELAY);
                }
            }
            Log.i("NETWORK STATUS", status + " " + color);
        }
        return result;
    }

    /**
     * Its params are ignored. The result is the response code from
     * WorkflowToGoAPI.checkConnection, which onPostExecute passes to networkTimerStop as text.
     */
    public static class AsyncNetworkChecker extends AsyncTask<Integer, Void, Integer> {

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            // start timer
            networkTimerStart();
            super.onPreExecute();
        }

        /**
         * Checks the connection to the API on a background thread.
         *
         * @param params The parameters of the task.
         * @return The response code of the connection check.
         * @see #onPreExecute()
         * @see #onPostExecute
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            WorkflowToGoAPI api = new WorkflowToGoAPI();

            // execute async task
            int responseCode = api.checkConnection();
            return responseCode;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            // stop timer
            networkTimerStop(Integer.toString(result));
            super.onPostExecute(result);
        }
    }

}
