/*
 * Displays one step of a workflow in a WorkflowStepWebView and feeds barcode scan results back
 * into the page that asked for them. newInstance packs the whole step list and this page's
 * position into the arguments, and onCreateView loads a page URL only for positions 0 and 1. The
 * two static fields are a shared handoff: the code that starts a scan records the target web view
 * and button id. onActivityResult then uses them for request code 0 and clears them.
 */
package com.lorbera.workflowtogo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.Step;
import com.lorbera.workflowtogo.view.WorkflowStepWebView;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

/**
 * WorkflowStepFragment provides view for displaying single step from workflow (template fragment)
 */
public class WorkflowStepFragment extends SherlockFragment {
	
	private WorkflowStepWebView webView;	
	/**
	 * Static, so the scan target is shared by all instances; it is null again once a successful
	 * result has been delivered.
	 */
	public static WebView webViewInFocus;
	public static String scanButtonIDInFocus;
	
	public static WorkflowStepFragment newInstance(ArrayList<Step> mSteps, int mPosition) {
	    WorkflowStepFragment f = new WorkflowStepFragment();
	    Bundle args = new Bundle();
	    args.putParcelableArrayList("mSteps", mSteps);
	    args.putInt("mPosition", mPosition);
	    f.setArguments(args);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        getSherlockActivity().getSupportActionBar().setTitle(null);
		
		View view = inflater.inflate(R.layout.fragment_workflow_step, null);		
		ArrayList<Step> mSteps = this.getArguments().getParcelableArrayList("mSteps");
		int mPageNr = this.getArguments().getInt("mPosition");
		
		webView = (WorkflowStepWebView)view.findViewById(R.id.web_view);
		webView.setActivity(getActivity());
		// Only the first two steps load a URL at creation; at any other position the web view
		// stays empty here.
		if(mPageNr == 0 || mPageNr == 1){
			webView.loadUrl(mSteps.get(mPageNr).mUrl);
		}
		
		if(mPageNr == 0) {
			// Only the first step gets the load-state display from WorkflowDetailsFragment.
			WorkflowDetailsFragment.displayLoadStateForWebView(webView, getActivity());
		}
		
		return view;
	}
	
	/**
	 * Handles the result of a scan request and passes the scanned value to the focused web view
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch(requestCode) {
			case 0:
				/**
				 * Resets MainActivity.VIEW_PRESENTED after a short delay
				 */
				Handler h = new Handler();
		        h.postDelayed(new Runnable() {
		            public void run() {
		            	if(MainActivity.VIEW_PRESENTED) {
		            		MainActivity.VIEW_PRESENTED = false;
		            	}
		            }
		        }, 500);
				// The handoff fields are read and cleared only on RESULT_OK; on cancellation they
				// keep their values.
				if (resultCode == android.app.Activity.RESULT_OK) {
					String scanResult = data.getStringExtra(ScanViewFragment.SCAN_RESULT);
					// escape the value so it stays inside the JavaScript string literal
					if (scanResult != null) {
						// Backslashes are doubled first so that the escapes added by the later
						// replacements are not doubled again; e.g. it's becomes it\'s, giving
						// insertScannedValue('id','it\'s'). A percent sign becomes %25, because
						// the javascript: URL is percent-decoded before it runs.
						scanResult = scanResult.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
					}
					// Calls the page's insertScannedValue with the button id and the value as
					// single-quoted arguments; webViewInFocus must have been set before the scan
					// finished, or this call throws.
					webViewInFocus.loadUrl("javascript:insertScannedValue('" + scanButtonIDInFocus + "','" + scanResult + "')");
					webViewInFocus = null;
					scanButtonIDInFocus = null;
				} else if(resultCode == android.app.Activity.RESULT_CANCELED && data != null) {
					String error = data.getStringExtra("ERROR_INFO");
		        	// A cancellation that carries an intent shows its ERROR_INFO extra; a
		        	// cancellation with no data shows nothing.
		        	Toast.makeText(this.getActivity(), "Scan Result = " + error, Toast.LENGTH_SHORT).show();
				} 
				break;						
		}
	} 
}
