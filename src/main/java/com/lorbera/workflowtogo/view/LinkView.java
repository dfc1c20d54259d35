/*
 * Shows the page of a link tapped in the news page. The address comes in the "url" extra and is
 * loaded in a WebView that keeps further pages inside it; the home button closes the screen.
 */
package com.lorbera.workflowtogo.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorbera.workflowtogo.utils.WorkflowToGoWebViewClient;

import eu.newish.workflowtogo.R;

public class LinkView extends SherlockActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_link);
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra("url");

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setLogo(R.drawable.back_button);
		mActionBar.setTitle(url);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));

		WebView webView = (WebView) findViewById(R.id.web_view_link);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WorkflowToGoWebViewClient(this));
		webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
