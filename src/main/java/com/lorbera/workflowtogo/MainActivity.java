/*
 * Runs the app's main screen, a sliding-menu activity that swaps fragments in a single content
 * frame and keeps the scanner fragments in step with the menu opening and closing. mContent is the
 * shared record of the current content fragment, and every menu listener branches on its type. On
 * creation it also deletes a leftover log entry and replays the cached request queue. In the
 * replay, paired queue elements are sent again through the nested AsyncTasks, which store the
 * server ids they get back into newQueue and rewrite the cache from it. On resume it shows a
 * dialog saying how long a started workflow was left paused.
 */
package com.lorbera.workflowtogo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;
import com.lorbera.lib.fmabs.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lorbera.workflowtogo.fragment.ScanViewFragment;
import com.lorbera.workflowtogo.fragment.ScannerStartingFragment;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.fragment.WorkflowToGoStartContent;
import com.lorbera.workflowtogo.model.LogEntryCreate;
import com.lorbera.workflowtogo.model.LogEntryResponse;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.NetworkChangeReceiver;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.Walkthrough;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;

import java.util.ArrayList;

import eu.newish.workflowtogo.R;

public class MainActivity extends SlidingFragmentActivity implements SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener  {

	protected static final String TAG = "MainActivity";

	/**
	 * When true, onResume skips the paused-workflow dialog even if a workflow is started.
	 */
	public static boolean VIEW_PRESENTED = false;

	/**
	 * Working copy loaded from the cache by retryAllRequests and consumed there element by
	 * element; newQueue below is what gets written back to the cache.
	 */
	private ArrayList<RequestQueueElement> oldQueue = new ArrayList<RequestQueueElement>();
	private ArrayList<RequestQueueElement> newQueue = new ArrayList<RequestQueueElement>();

	/**
	 * Built once and reused, so later resumes only replace its message instead of stacking new
	 * dialogs.
	 */
	private AlertDialog resumeDialog;

	/**
	 * Saved under "mContent" in onSaveInstanceState and restored in onCreate; switchContent sets
	 * it before the matching transaction is committed.
	 */
	public Fragment mContent;
	private View tapToScan;
	/**
	 * Millisecond timestamp taken in onPause; onResume measures the pause length from it. Static,
	 * so that a recreated or new instance measures from the last pause.
	 */
	static long userInteractionTime = 0;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(com.lorbera.lib.fmabs.R.string.app_name);
		setContentView(R.layout.frame_content);

		//****TAP TO SCAN*****
		tapToScan = findViewById(R.id.tap_to_scan);
		// Opens the scanner and closes the menu, because showAfterSwitch is true.
		tapToScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchContent(new ScanViewFragment(), "Scanner", true);
				
			}
		});
		// check if the content frame contains the menu frame
		if (findViewById(R.id.frame_menu) == null) {
			setBehindContentView(R.layout.frame_menu);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		
		// Restore fragment
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		// Put default fragment on top
		if (mContent == null) {
			// A launch intent with PAGE_ID 7 and a parcelable "data" extra opens the details for
			// that LogEntryCreate directly and hides the tap-to-scan view. Any other launch shows
			// the start content with a null tag.
			if(getIntent() != null && getIntent().getIntExtra("PAGE_ID", -1) == 7 && (getIntent().getParcelableExtra("data")) != null) {
				mContent = WorkflowDetailsFragment.newInstance((LogEntryCreate) getIntent().getParcelableExtra("data"));
				tapToScan.setVisibility(View.GONE);
			} else {
				mContent = WorkflowToGoStartContent.newInstance(null);
			}
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, mContent).commit();
		// The menu frame always gets a fresh menu fragment, even when the content fragment was
		// restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, new WorkflowToGoMenuFragment()).commit();

		// Customize sliding menu
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		int width;
		// API 13 and above read the width through getSize; older devices use the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		SlidingMenu sm = getSlidingMenu();
		// The menu leaves (width - 340) pixels of content visible, scaled by pxToDp. For example,
		// a width of 1080 gives 740, and with xdpi 320 that becomes round(740 / 2) = 370.
		sm.setBehindOffset(pxToDp(width - Constants.MENU_WIDTH));
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
		// listen for open and close menu
		sm.setOnOpenListener(this);
		sm.setOnOpenedListener(this);
		sm.setOnClosedListener(this);
		sm.showMenu();
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
		// Overrides the home-as-up setting made in the sliding branch above.
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setTitle("workflow-to-go");
		
//		Check for Walkthrough
		if (!Utils.getBooleanFromSPreffs(this, "isWalkthroughComplete")) {
			Walkthrough mWalkthrough = new Walkthrough(this);
			if(mWalkthrough.getStepId() == 0){
				sm.setSlidingEnabled(false);
				mActionBar.setHomeButtonEnabled(false);
			}
		}

		// Delete the previously used log entry if its workflow isn't started
		int lastEntryID = Utils.getIntegerFromSPreffs(this, "currently_used_entry_id");
		if(lastEntryID != -1 && !WorkflowDetailsFragment.WORKFLOW_STARTED) {
			new AsyncLogEntryDelete().execute(lastEntryID);
		}
		addNetworkConditionOverlay();
		retryAllRequests();
	}

	@Override
	protected void onDestroy() {
		if (resumeDialog != null) {
			resumeDialog.dismiss();
		}
		if (NetworkChangeReceiver.main == this) {
			NetworkChangeReceiver.main = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home toggles the menu; every item still falls through to the superclass.
			toggle();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * mContent changes at once, so the menu listeners see the new fragment type immediately. The
	 * transaction, the title change and the optional closing of the menu run 50 ms later on the
	 * thread that owns the Handler. Any switch hides the tap-to-scan view, and nothing here shows
	 * it again.
	 */
	public void switchContent(final Fragment fragment, final String contentTitle, final boolean showAfterSwitch) {
		mContent = fragment;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				tapToScan.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
				getSupportActionBar().setTitle(contentTitle);
				if (showAfterSwitch)
					getSlidingMenu().showContent();
			}
		}, 50);
	}

	@Override
	public void onOpen() {
		// Opening the menu over the scanner re-inflates the content layout 50 ms later. onOpened
		// then puts ScannerStartingFragment in place, and onClosed brings the scanner back, so the
		// scanner is only live while the menu is closed.
		if (mContent instanceof ScanViewFragment) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					setContentView(R.layout.frame_content);
					tapToScan = findViewById(R.id.tap_to_scan);
				}
			}, 50);
		}
	}

	@Override
	public void onOpened() {
		if (mContent instanceof ScanViewFragment) {
			// Passes false so the menu stays open; closing it is what triggers onClosed.
			switchContent(new ScannerStartingFragment(), "Scanner", false);
		}
	}

	public void onScanResult(String tag) {
		// Resets the content layout before the start content is shown with the scanned tag, and
		// the menu is closed.
		setContentView(R.layout.frame_content);
		tapToScan = findViewById(R.id.tap_to_scan);
		switchContent(WorkflowToGoStartContent.newInstance(tag), "workflow-to-go", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A designer page's scan (request 0) is started by this activity, not by the step's
		// fragment, so the result is handed on to an attached step fragment here.
		Fragment step = getSupportFragmentManager().findFragmentById(R.id.view_pager);
		if (requestCode == 0 && step != null)
			step.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClosed() {
		if (mContent instanceof ScannerStartingFragment) {
			switchContent(new ScanViewFragment(), "Scanner", true);
		}
	}
	
	@Override
	public void onPause() {
		// Recorded before super.onPause so the pause length in onResume covers the whole time
		// away.
		userInteractionTime = System.currentTimeMillis();
		super.onPause();
		Log.i("workflow-to-go", "Paused");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("workflow-to-go", "App resumed");
		// Splits the pause into parts with integer division. For example, 90061 s gives 1 day,
		// (90061 - 86400) / 3600 = 1 hour, (3661 - 3600) / 60 = 1 minute and 90061 % 60 = 1
		// second. Days, hours and minutes are left out when zero; seconds always appear.
		if(WorkflowDetailsFragment.WORKFLOW_STARTED && !VIEW_PRESENTED) {
			long secondsTotal = ((System.currentTimeMillis() - userInteractionTime)/1000);
			int days = (int) Math.floor(secondsTotal/86400);
			int hours = (int) Math.floor((secondsTotal - (86400*days))/3600);			
			int minutes = (int) Math.floor((secondsTotal - (86400*days) - (hours*3600))/60);
			int seconds = (int) Math.floor(secondsTotal%60);

			StringBuilder message = new StringBuilder();

			message.append(getString(R.string.wtg_workflow_paused_for));
			message.append(days > 0 ? " " + days + " " + getString(R.string.days) : "");
			message.append(hours > 0 ? " " + hours + " " + getString(R.string.hours) : "");
			message.append(minutes > 0 ? " " + minutes + " " + getString(R.string.minutes) : "");
			message.append(" " + seconds + " " + getString(R.string.seconds));
			message.append(" " + getString(R.string.wtg_workflow_paused_ago));

			if(resumeDialog == null) { //prevents from non-stop ongoing dialog displaying
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.wtg_workflow_paused);
				// The button has no action of its own, so a click only dismisses the dialog.
				builder.setPositiveButton(R.string.wtg_workflow_paused_continue, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				resumeDialog = builder.create();
			}

			resumeDialog.setMessage(message.toString());

			// The message is updated in every case, but show is called only when the dialog is not
			// already on screen.
			if(!resumeDialog.isShowing())
				resumeDialog.show();
		}
	}
	
	/**
	 * Divides by xdpi / 160, using the physical horizontal dpi rather than the density bucket, and
	 * rounds to the nearest whole value.
	 */
	public int pxToDp(int px) {
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return dp;
	}
	
	@SuppressLint("InflateParams")
	private void addNetworkConditionOverlay() {

		 // Inflates the network status view, lays it over the sliding menu at its wrap-content
		 // size, and registers this activity in NetworkChangeReceiver's static field before the
		 // first status check.
		 LayoutInflater layoutInflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // add the network status view to the sliding menu
		 View v = layoutInflater.inflate(R.layout.network_condition_view, null);
		 ViewGroup.LayoutParams layoutControlParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		 getSlidingMenu().addView(v, layoutControlParams);
		 NetworkChangeReceiver.main = this;
		 NetworkChangeReceiver.handleNetwork(this);
	}

	/**
	 * Takes cached elements two at a time. Neighbours with equal keys form a pair: if both already
	 * have server ids (not -1), the pair is dropped from the queue. Otherwise both are kept and
	 * re-sent: the first is created and then the second patched, or only the patch runs if the
	 * first already has an id. When the keys differ, the first is kept and the second is put back
	 * to start the next pair, and a single leftover element is kept. For example, [A key1 id -1, B key1 id -1, C
	 * key2] creates A, then patches B, and keeps C. The cache is rewritten right away, and each
	 * task rewrites it again when it succeeds.
	 */
	private void retryAllRequests() {
		oldQueue = Utils.getRequestQueueElements();

		while(oldQueue.size() > 0) {
			final RequestQueueElement first = oldQueue.remove(0); //remove from queue
			if(oldQueue.size() > 0) {
				final RequestQueueElement second = oldQueue.remove(0);

				if(first.getKey() == second.getKey()) {
					if(first.getId() != -1 && second.getId() != -1) {
						continue; //already exists on server, no need to retry
					}
					newQueue.add(first);
					newQueue.add(second);
					if(first.getId() == -1) {
						new AsyncLogEntryCreator(first, new Runnable() {
							@Override
							public void run() {
								// The patch targets the entry id held by first, which the creator
								// stores into that same object just before this runs; sending it
								// earlier would use the -1 placeholder.
								new AsyncLogEntryUpdater(second, first).execute(); //second request is patch request, needs to be executed second
							}
						}).execute();
					} else {
						new AsyncLogEntryUpdater(second, first).execute();
					}
				} else {
					newQueue.add(first); //kept like a lonely entry
					oldQueue.add(0, second); //revert changes, it's not a match
				}
			} else {
				newQueue.add(first); //one lonely entry
			}
		}
		synchronizeNewRequestsWithCache();
	}

	/**
	 * Matches by object identity and type, so only the exact element handed to a task gets the id.
	 * Nothing changes when no element matches.
	 */
	private synchronized void updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE type, RequestQueueElement request, int id) {
		for(RequestQueueElement element : newQueue) {
			if(element == request && element.getType() == type) {
				element.setId(id);
				break;
			}
		}
	}

	private synchronized void synchronizeNewRequestsWithCache() {
		// Clears the stored queue and re-adds newQueue in order, so the cache always mirrors it.
		Utils.removeAllRequestQueueElements();
		for(RequestQueueElement elem : newQueue) {
			Utils.addRequestElementToQueue(elem);
		}
	}

	/**
	 * Sends the update data of request to the entry whose id is taken from postRequest; execute
	 * parameters are ignored.
	 */
	public class AsyncLogEntryUpdater extends AsyncTask<Integer, Void, String> {

		private RequestQueueElement postRequest;
		private RequestQueueElement request;

		public AsyncLogEntryUpdater(RequestQueueElement request, RequestQueueElement postRequest) {
			this.request = request;
			this.postRequest = postRequest;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The steps' elements go in as the JSON arrays they hold as text.
			String response = new WorkflowToGoAPI().updateLogEntry(postRequest.getId(), Utils.getUoid(MainActivity.this), Utils.getUdid(MainActivity.this), 
										request.getUpdateData().toJson()); 

			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			// Responses of three characters or fewer count as failure. On a "success" message, the
			// returned id marks the PATCH element as sent, so the next retry drops the pair.
			if(result != null && (result.length() > 3)) {
				LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
				if(mLogEntryResponse != null) {
					if("success".equals(mLogEntryResponse.mMessage)) {
					//update request so it is on server
						updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE.PATCH, request, mLogEntryResponse.mId);
						synchronizeNewRequestsWithCache();
					}
				}
			} 
		}
	}

	/**
	 * Posts the create data for its workflow id. A non-zero id with no message counts as success:
	 * the id is stored on the POST element, the cache is rewritten, and only then does the
	 * follow-up runnable start the paired patch. On failure the patch waits for the next retry.
	 */
	public class AsyncLogEntryCreator extends AsyncTask<Void, Void, String> {

		private RequestQueueElement request;
		private Runnable onCreateRunnable;

		public AsyncLogEntryCreator(RequestQueueElement request, Runnable onCreateRunnable) {
			this.request = request;
			this.onCreateRunnable = onCreateRunnable;
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = new WorkflowToGoAPI().createLogEntry(Utils.getUoid(MainActivity.this), Utils.getUdid(MainActivity.this), 
					request.getCreateData().mWorkflow.mId, new Gson().toJson(request.getCreateData()));
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null && (result.length() > 3)) {
				LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
				if(mLogEntryResponse != null) {
					if(mLogEntryResponse.mId != 0 && mLogEntryResponse.mMessage == null) {
					//update request so it is on server
						updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE.POST, request, mLogEntryResponse.mId);
						synchronizeNewRequestsWithCache();
						if(onCreateRunnable != null) {
							onCreateRunnable.run();
						}
					}
				}
			}
		}
	}

	public class AsyncLogEntryDelete extends AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// params[0] is the entry id to delete.
			String response = new WorkflowToGoAPI().deleteLogEntry(params[0], Utils.getUdid(getApplication()),  Utils.getUoid(getApplication()));
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null && (result.length() > 3)) {
				LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
				// Any response longer than three characters clears the remembered entry id,
				// whether or not it parses. A "terminated" reply shows a fixed string; any other
				// message is shown as sent.
				Utils.putValueToSPreffs(getApplication(), "currently_used_entry_id", -1);
				if(mLogEntryResponse != null) {
					if("terminated".equals(mLogEntryResponse.mMessage)) {
						Toast.makeText(getApplication(), getResources().getString(R.string.wtg_string24), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplication(), mLogEntryResponse.mMessage, Toast.LENGTH_SHORT).show();
					}
				}
			} 
			// Reset regardless of the result, so the workflow counts as stopped even if the delete
			// failed.
			WorkflowDetailsFragment.WORKFLOW_STARTED = false;
			super.onPostExecute(result);
		}

	}

}
