/*
 * Inflates the intro summary layout as this fragment's view, leaving attachment to the container
 * to the framework.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroSummaryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_intro_summary, container,
				false);
	}
}
