/*
 * Loads the workflow bound to a tag id and either starts it or tells the user why it can't.
 * onCreateView launches AsyncTagLoader, which fetches the tag off the UI thread with the device
 * ids from Utils. Back on the UI thread, the loader parses the reply and passes a workflow that
 * has steps to showStartWorkflowDialog. The sliding menu taken from MainActivity is shared with
 * the loader, which shows the content on success and the menu on an error code. Starting a
 * workflow builds a tag-origin LogEntryCreate and hands it to the workflow.
 */
package com.lorbera.workflowtogo.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.LogEntryCreate;
import com.lorbera.workflowtogo.model.Tag;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.StartWorkflowDialog;
import com.lorbera.workflowtogo.workflowtogo;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class WorkflowToGoStartContent extends Fragment {
	
	// New instance:
	public static WorkflowToGoStartContent newInstance(String mTag) {
		// The tag id travels in the arguments under the key "mTag", which onCreateView reads back;
		// a null id means no load is started.
		WorkflowToGoStartContent f = new WorkflowToGoStartContent();
		Bundle args = new Bundle();
		args.putString("mTag", mTag);
		f.setArguments(args);
		return f;
	}

	private SlidingMenu smInstance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String tag = getArguments().getString("mTag");
		if (tag != null) {
			// execute runs before smInstance is set below, but onPostExecute is posted to the UI
			// thread and so cannot run until onCreateView has returned.
			new AsyncTagLoader().execute(tag);
		}
		
		if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity)getActivity();
            smInstance = ma.getSlidingMenu();
        }
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The result is either the raw response body or a short status code string, and onPostExecute
	 * tells the two apart by length.
	 */
	public class AsyncTagLoader extends AsyncTask<String, Void, String> {
		private Workflow mWorkflow;	
		private ProgressDialog mProgressDialog;
		
    	@Override
		protected void onPreExecute() {
        	mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait), true, true);
			super.onPreExecute();
		}
    	
		@Override
		protected String doInBackground(String... params) {
			return new WorkflowToGoAPI().getTag(params[0], Utils.getUoid(getActivity()),
					Utils.getUdid(getActivity()), Utils.getRid(getActivity()));
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// Three characters or fewer counts as a status code such as "204"; anything longer
				// is parsed as the tag JSON.
				if (result.length() > 3) {
					Tag mTag = ResponseParser.parseTagResponse(result);
					mWorkflow = mTag.mWorkflow;
					
					// A workflow with no step list or an empty one is not started; the user only
					// gets a toast.
					if (mWorkflow != null && mWorkflow.mSteps != null && mWorkflow.mSteps.size() > 0) {
						Togo mScannedTogo = mTag.mWorkflow.convertToTogo();
						mScannedTogo.mIsScanned = true;
						
						smInstance.showContent();
						showStartWorkflowDialog(mWorkflow, mTag);
					} else {
						Toast.makeText(getActivity(), "This workflow doesn't contain any steps to display", Toast.LENGTH_SHORT).show();
					}
					
					
				} else {
					// Any short result other than "204", "401" or "404" is handled as a lost
					// connection.
					smInstance.showMenu();
					if (result.equals("204"))
						showNoWorkflowFoundDialog();
					else if (result.equals("401")) 
						Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string26), Toast.LENGTH_LONG).show();
					else if (result.equals("404")) 
						Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string27), Toast.LENGTH_LONG).show();
					else
						showNoConnectionDialog();
				}
			}
			
			// Dismissed on every path, including a null result, which shows nothing else.
			mProgressDialog.dismiss();
			
			super.onPostExecute(result);
		}
    }
	
	/**
	 * If the workflow id is in the disabled list from Utils, the dialog is skipped and
	 * startWorkflow runs at once; otherwise it runs only when the dialog invokes the Runnable.
	 */
	private void showStartWorkflowDialog(final Workflow workflow, final Tag tag) {
		StartWorkflowDialog dialog = StartWorkflowDialog.newInstance(workflow);
		dialog.setRunnable(new Runnable() {
			@Override
			public void run() {
				startWorkflow(workflow, tag);
			}
		});
		
		ArrayList<Integer> disabled = Utils.getDisabledStartWorkflowDialogEntries(workflowtogo.getInstance());
		if (!disabled.contains(workflow.mId)) 
			dialog.show(getActivity().getFragmentManager(), WorkflowToGoMenuFragment.START_DIALOG_TAG);
		else
			startWorkflow(workflow, tag);
	}
	
	private void startWorkflow(Workflow workflow, Tag tag) {
		// The log entry copies the tag's id, note and locations, and the workflow carries on from
		// there with the activity.
		LogEntryCreate le = new LogEntryCreate(tag, workflowtogo.getInstance());
		workflow.prepareForDetails(getActivity(), le);
	}
	
	private void showNoWorkflowFoundDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.no_workflow_for_tag_title)
		.setMessage(R.string.no_workflow_for_tag_content)
		.setNegativeButton(R.string.no_workflow_for_tag_scan, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// getActivity() is null once the fragment is detached, so the switch is then
				// skipped.
				MainActivity ma = (MainActivity)getActivity();
				if (ma != null) ma.switchContent(new ScannerStartingFragment(), getResources().getString(R.string.wtg_string03), true);
		    }
		})
		.setPositiveButton(R.string.no_workflow_for_tag_change, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MainActivity ma = (MainActivity)getActivity();
				if (ma != null) ma.switchContent(new SettingsFragment(), getResources().getString(R.string.wtg_string02), true);
		     }
		 })
		.create()
		.show();
	}
	
	private void showNoConnectionDialog() {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.no_connection_during_scan)
		.setNeutralButton(R.string.no_connection_during_scan_try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	MainActivity ma = (MainActivity)getActivity();
				if (ma != null) ma.switchContent(new ScannerStartingFragment(), getResources().getString(R.string.wtg_string03), true);
            }
        })
		.create()
		.show();
	}
}
