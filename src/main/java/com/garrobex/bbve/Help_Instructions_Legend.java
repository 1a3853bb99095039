/*
 * Shows the help legend: onCreate sets the layout, and onPostCreate, which runs after it, fills
 * five text views with HTML-formatted strings, the first with the app name inserted.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

public class Help_Instructions_Legend extends Activity {
	private final CommonHelperClass chc = new CommonHelperClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help__instructions__legend);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Each view is looked up first and passed along with its own ID to the helper; the app
		// name fills the placeholder in the first string.
		chc.UpdateTextView(findViewById(R.id.tv_help2), R.id.tv_help2,
				Html.fromHtml(getString(R.string.tvs_html_generalinstructionstwo,
						getString(R.string.app_name))), true);
		chc.UpdateTextView(findViewById(R.id.tv_help_pass), R.id.tv_help_pass,
				Html.fromHtml(getString(R.string.tvs_html_generalinstructionspass)), true);
		chc.UpdateTextView(findViewById(R.id.tv_help_fail), R.id.tv_help_fail,
				Html.fromHtml(getString(R.string.tvs_html_generalinstructionsfail)), true);
		chc.UpdateTextView(findViewById(R.id.tv_help_skip), R.id.tv_help_skip,
				Html.fromHtml(getString(R.string.tvs_html_generalinstructionsskip)), true);
		chc.UpdateTextView(findViewById(R.id.tv_help_retry), R.id.tv_help_retry,
				Html.fromHtml(getString(R.string.tvs_html_generalinstructionsretry)), true);
		
		super.onPostCreate(savedInstanceState);

	}

	/**
	 * Takes a View parameter so it can be wired as a click handler.
	 */
	public void Exithelp(View view) {
		this.finish();
	}
}
