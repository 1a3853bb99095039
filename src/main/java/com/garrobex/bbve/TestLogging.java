/*
 * Writes a test report to the Android log. It writes a header with the device serial, app version,
 * overall pass and fail counts, the current time and the calling sequence name, then one line per
 * test in TestSuites.AllTests, then an end line. Results are read from the saved copy through
 * getObject, so callers must save before calling.
 */
package com.garrobex.bbve;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

class TestLogging {
    /**
     * Resolved when the class loads, so MyApp's application context must already exist by then.
     */
    private static final String LOGTAG = MyApp.getAppContext().getString(R.string.logging_Tag);
    private final CommonHelperClass chc = new CommonHelperClass();

    public void logresults(TestSuites ts, String CallingSequence) {
        Context con = MyApp.getAppContext();
        // Reads the stored results rather than ts's in-memory state; TestSelectorActivity saves
        // just before it calls here.
        TestSuites results = ts.getObject(con);
        String Version = chc.getappversion();

        int[] groupidlist = TestSuites.groupselector(TestSuites.GID_All);
        Log.i(LOGTAG, con.getString(R.string.logging_header, Build.SERIAL, Version, results.results.getpasscount(groupidlist),
                results.results.getfailcount(groupidlist), getdate(), CallingSequence));


        for (int i1 = 0; i1 < TestSuites.AllTestsNumberofTests; i1++) {
            Log.i(LOGTAG, con.getString(R.string.logging_test,
                    TestSuites.namefromID(TestSuites.AllTests[i1]),
                    results.results.getresultstr(TestSuites.AllTests[i1]),
                    results.results.getmeasurement(TestSuites.AllTests[i1]),
                    results.results.getmeasurement2(TestSuites.AllTests[i1]),
                    results.results.gettesttime(TestSuites.AllTests[i1]),
                    TestSuites.AllTests[i1]));

        }

        Log.i(LOGTAG, con.getString(R.string.logging_end));

    }

    private Date getdate() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }
}
