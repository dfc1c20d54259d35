/*
 * Fetches a news page from WorkflowToGoAPI, shows it in a WebView and opens any link tapped in
 * that page in the LinkView activity instead of inside the fragment. onCreateView sets up the
 * WebView and schedules an AsyncNewsLoader half a second later. The loader fetches the HTML off
 * the main thread and writes it into mNewsWebView, the one piece of state the two share.
 */
package com.lorbera.workflowtogo.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.LinkView;

import eu.newish.workflowtogo.R;

import java.util.Locale;

/**
 * NewsFragment shows html content with news and provide possibility to open clicked link from this content in new activity - it is
 * implementation of url clicking listener
 */
public class NewsFragment extends Fragment {

	private WebView mNewsWebView;
	
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, null);
		mNewsWebView = (WebView) view.findViewById(R.id.web_view_news);
		mNewsWebView.getSettings().setJavaScriptEnabled(true);		     	
        // Every navigation the page attempts is handed to LinkView with the target in the "url"
        // extra, and returning true keeps the WebView on the news page.
        mNewsWebView.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Intent intent = new Intent(getActivity(), LinkView.class);
    			intent.putExtra("url", url);
    			startActivity(intent);
        		return true;
        	}
        });
        
        Handler h = new Handler();
		// The loader is created and executed on the main thread 500 ms after the view is built,
		// and mNewsWebView is already assigned by then; a page left by then loads nothing.
		h.postDelayed(new Runnable() {
			public void run() {
				if (isAdded()) {
					new AsyncNewsLoader().execute();
				}
			}
		}, 500);
				
		return view;
	}
					
	private class AsyncNewsLoader extends AsyncTask<Void, Void, String> {
		
        private ProgressDialog mProgressDialog;
        
        @Override
        protected void onPreExecute() {      
        	// The dialog has no title, is indeterminate and can be cancelled; onPostExecute
        	// dismisses it whatever the result.
        	mProgressDialog = ProgressDialog.show(getActivity(), "", "Please wait", true, true);
        	super.onPreExecute();
        }

        protected String doInBackground(Void... voids) {
        	
        	// The language is the default locale's language code, e.g. "en" for an en_US device.
        	return new WorkflowToGoAPI().getNews("wtg", Locale.getDefault().getLanguage(), false);
        }

        protected void onPostExecute(String result) {
			// Null is ignored, a result longer than 3 characters is treated as a whole HTML
			// document, the exact string "204" shows a toast while the page is still shown, and
			// any other short string shows nothing.
			if(result != null) {
				if(result.length() > 3) {
					mNewsWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
				} else if(result.equals("204") && isAdded()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string19), Toast.LENGTH_SHORT).show();
				}
			}
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
}
