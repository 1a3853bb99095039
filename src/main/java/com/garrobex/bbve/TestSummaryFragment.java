/*
 * Shows the pass, fail and skipped counts and a title passed in as arguments, in a full or a
 * compact layout. onCreateView reads the arguments and picks the layout; onViewCreated then fills
 * the text views, so it relies on the fields set there. In the compact layout only the pass and
 * fail counts are shown, and a block whose count is zero or less is hidden.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TestSummaryFragment extends Fragment {

    private int passedtests;
    private int failedtests;
    private int skippedtests;
    private String titlestr;
    private Boolean minimode;

    private final CommonHelperClass chc = new CommonHelperClass();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Missing count arguments default to 0.
        passedtests = getArguments().getInt(getString(R.string.intent_passedtests), 0);
        failedtests = getArguments().getInt(getString(R.string.intent_failedtests), 0);
        skippedtests = getArguments().getInt(getString(R.string.intent_skippedtests), 0);
        titlestr = getArguments().getString(getString(R.string.intent_summarytitle));
        // A missing flag reads as false and selects the full layout.
        minimode = getArguments().getBoolean(getString(R.string.intent_minimode));

        return minimode ? inflater.inflate(R.layout.fragment_test_summary_mini, container, false) :
                inflater.inflate(R.layout.fragment_test_summary, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!minimode)
        {
            chc.UpdateTextView(view,R.id.tv_status_pass, String.valueOf(passedtests),true);
            chc.UpdateTextView(view,R.id.tv_status_fail, String.valueOf(failedtests),true);
            chc.UpdateTextView(view,R.id.tv_status_skipped, String.valueOf(skippedtests),true);
            chc.UpdateTextView(view,R.id.tv_fragtestsummary,titlestr,true);

        }
        else {
            chc.UpdateTextView(view,R.id.tv_minipassnumber, String.valueOf(passedtests),true);
            chc.UpdateTextView(view,R.id.tv_minifailnumber, String.valueOf(failedtests),true);

            // INVISIBLE hides the block but keeps its space, so the other block does not shift.
            if (passedtests<=0)
           {
               RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.rl_minipass);
               relativeLayout.setVisibility(View.INVISIBLE);
           }

            if (failedtests<=0)
            {
                RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.rl_minifail);
                relativeLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Called after the views are filled.
        super.onViewCreated(view, savedInstanceState);
    }
}
