/*
 * Shows one log entry fetched from the server. onCreate reads the entry's id, title, times and
 * kind from the launching intent, then starts AsyncEntryLoader, which fetches the entry JSON off
 * the main thread and passes it to setupWebViewAndLoad on the UI thread. That method picks a
 * parser from the isScanned/isBeacon flags, stores workflow, role and origin in fields, and
 * renders everything as escaped HTML in the web view. The attach button reads those same fields to
 * build and send a PDF, so it only has entry data after loading has finished.
 * MainActivity.VIEW_PRESENTED is raised while this screen is up.
 */
package com.lorbera.workflowtogo.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.Element;
import com.lorbera.workflowtogo.model.LogEntry;
import com.lorbera.workflowtogo.model.LogEntryData;
import com.lorbera.workflowtogo.model.LogEntryDataBeacon;
import com.lorbera.workflowtogo.model.LogEntryDataScanned;
import com.lorbera.workflowtogo.model.StepEntryData;
import com.lorbera.workflowtogo.model.WorkflowEntryData;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;

import eu.newish.workflowtogo.R;

public class EntryView extends SherlockActivity implements
		View.OnClickListener {
	private String title;
	private String origin;
	private String role;
	private int entryId;
	private WebView webview;
	private WorkflowEntryData workflow;
	private String created;
	private String ended;
	private boolean isScanned;
	private boolean isBeacon;
	private AsyncEntryLoader mEntryLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_entry);
		super.onCreate(savedInstanceState);
		// Raised here and cleared when the screen is destroyed, or half a second after the home
		// button closes it.
		MainActivity.VIEW_PRESENTED = true;
		//read the entry details passed with the intent
		title = getIntent().getStringExtra("title");
		created = getIntent().getStringExtra("created");
		ended = getIntent().getStringExtra("ended");
		// The server request uses 0 as the entry id when the extra is absent.
		entryId = getIntent().getIntExtra("entryid", 0);
		// When both flags are set, isScanned wins, because setupWebViewAndLoad tests it first.
		isScanned = getIntent().getBooleanExtra("isScanned", false);
		isBeacon = getIntent().getBooleanExtra("isBeacon", false);
		//set up the action bar
		ActionBar mActionBar = getSupportActionBar();	
		mActionBar.setDisplayHomeAsUpEnabled(false);
		// Home is enabled with a back-button logo instead of the up arrow, and
		// onOptionsItemSelected treats a tap on it as closing the screen.
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setLogo(R.drawable.back_button);
		mActionBar.setTitle(title);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.action_bar_entry_view);
		
		webview = (WebView) findViewById(R.id.web_view_news);
		
		TextView textview= (TextView) findViewById(R.id.entry_title);
		textview.setText(title);
		
		Button attachButton = (Button) findViewById(R.id.btn_attach_note);
		attachButton.setOnClickListener(this);
		mEntryLoader = new AsyncEntryLoader();
		mEntryLoader.execute();
		
		
	}

	@Override
	protected void onDestroy() {
		// Also left by the back button or a rotation: the flag is cleared, and a load still running
		// is cancelled with its progress dialog, which a recreated screen starts again.
		MainActivity.VIEW_PRESENTED = false;
		mEntryLoader.cancel(true);
		mEntryLoader.mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// The flag is cleared 500 ms after finish() through a Handler on the main thread, not
			// at the moment the screen closes.
			Handler h= new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					MainActivity.VIEW_PRESENTED = false;
				}
			}, 500);
			
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_attach_note) {
			//send pdf attached
			try {
				// Any exception while building or sending the PDF is shown as a short error toast
				// instead of propagating.
				Utils.createAndSendPDFComplex(this, workflow, title, origin, role, created, ended);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_creating_pdf,  Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	
	private void setupWebViewAndLoad(String JSON) {
        // The fields are reset first, so the attach button never sees values left over from an
        // earlier parse.
        role = "";
        origin = "";
        workflow = null;
        if (isScanned) {
			LogEntryDataScanned logEntryData = ResponseParser.parseLogEntryDataScanned(JSON);
			workflow = logEntryData.workflow;
			role = logEntryData.role;
			// A scanned entry names its origin by its tag id, a beacon entry by the beacon name,
			// and any other entry by a plain string.
			origin = logEntryData.origin.mTag.mId; 
        } else if (isBeacon){
        	LogEntryDataBeacon logEntryData = ResponseParser.parseLogEntryDataBeacon(JSON);
			workflow = logEntryData.workflow;
			role = logEntryData.role;
			origin = logEntryData.origin.beacon.mName; 
        } else {
        	LogEntryData logEntryData = ResponseParser.parseLogEntryData(JSON);
			workflow = logEntryData.workflow;
			role = logEntryData.role;
			origin = logEntryData.origin; 
        }
		StringBuilder builder = new StringBuilder();
		builder.append("<html><head></head><body>");
		builder.append("<p><b>" + escapeHtml(origin) + "</b></p>");
		builder.append("<p><b>"+escapeHtml(role)+"</b></p>");
		builder.append("<p><b>"+escapeHtml(title)+"</b></p>");
		// Timestamps are shown by turning the 'T' separator into a space and dropping a +01:00 or
		// +02:00 offset, so "dateTtime+02:00" becomes "date time".
		builder.append("<p><b>"+escapeHtml(created.replace("T", " ").replace("+01:00", "").replace("+02:00", ""))+"</b></p>");
		builder.append("<p><b>"+escapeHtml(ended.replace("T", " ").replace("+01:00", "").replace("+02:00", ""))+"</b></p>");
		// The header compares the steps present with the workflow's step count; 3 of 5 reads
		// "Steps (3/5):".
		builder.append("<b><p>Steps ("+ workflow.mSteps.size()+"/"+workflow.mStepCount+"):</p></b>");
		for (StepEntryData step : workflow.mSteps) {
			builder.append("<p><b>"+escapeHtml(step.title)+"</b></p><hr>");
			for (Element element : step.elements) {
				builder.append("<p><b>"+escapeHtml(element.label.replace("_", " "))+"</b></p>");
				if (element.values != null) {
				for (String value : element.values) {
					// A null value adds no paragraph.
					builder.append(value == null? "" : "<p>"+escapeHtml(value)+"</p>");
				}
				}
			}
			if (step.note != null) {
				builder.append("<p>"+escapeHtml(step.note)+"</p>");
			}
			if (step.image.binary != null) {
				// The image is embedded as a base64 JPEG data URI, shown 200px wide.
				builder.append("<img width='200px' src='data:image/jpeg;base64," + escapeHtml(step.image.binary) + "'/>");
			}
			if (step.image.note != null) {
				builder.append("<p>"+escapeHtml(step.image.note)+"</p>");
			}
		}
		builder.append("</body></html>");
		this.webview.loadDataWithBaseURL("", builder.toString(), "text/html", "UTF-8", "");
	}

	private static String escapeHtml(String text) {
		// String.valueOf turns null into the text "null" before encoding, so the encoder always
		// gets a string.
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	public class AsyncEntryLoader extends AsyncTask<LogEntry, Void, String> {
		private ProgressDialog mProgressDialog;

		public AsyncEntryLoader() {
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EntryView.this, "",
					getResources().getString(R.string.wtg_string_please_wait),
					true, true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(LogEntry... params) {
			// The device's uoid and udid are read from Utils through the application context and
			// sent with the entry id.
			return new WorkflowToGoAPI().getEntryData(
					Utils.getUoid(getApplication()),
					Utils.getUdid(getApplication()), entryId);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				if (result.length() > 3) {// short results are status codes such as 204 or 401
					setupWebViewAndLoad(result);
				} else if (!result.equals("204") && !result.equals("401")) {
					Toast.makeText(
							getApplication(),
							getResources().getString(
									R.string.wtg_alert_dialog_no_network_conn_message),
							Toast.LENGTH_SHORT).show();
				}
			}
			// The dialog is dismissed on every path, whether or not the entry was rendered.
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
	

}
