/*
 * Runs one key test screen that lists the labels still to be pressed. Each time myKeydown is
 * called with a matching description, it moves that label from the pending view to the pressed
 * view. Once the pending view is empty, it enables the pass button, and after each change it hands
 * the remaining text to the activity as failure data. The power key mode also holds a wake lock
 * and keeps the screen on. In that mode, mpowerKeyCheck, set in onResume and cleared in onPause,
 * decides whether reports count.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class KeyTestFragment extends Fragment {
	private TextView textViewPending, righttextview, lefttextview;
	private PowerManager.WakeLock wl;
	private int Mode;              // 0: media keys; 1: main keys; 2: power key; 3: media keys without mute
	private final CommonHelperClass chc = new CommonHelperClass();
	private Boolean mpowerKeyCheck = false;
	private PowerManager mpm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Reads the mode from the arguments bundle, where a missing value selects mode 0; the
		// fragment must be created with arguments, or getArguments() returns null here.
		Mode = getArguments().getInt(getString(R.string.intent_mode), 0);
		return inflater.inflate(R.layout.fragment_key_test, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		textViewPending = view.findViewById(R.id.tv_KeysPending);

		// Mode selects the labels to list; a value outside 0 to 3 lists none, and the failure data
		// set below is then whatever text the pending view starts with.
		switch (Mode) {
			case 0: {
				KeyMapping keymap = new KeyMapping();
				for (int i = 0; i < keymap.MediaKeyTest.length; i++) {
					chc.AppendTextView(view, R.id.tv_KeysPending, keymap.MediaKeyTest[i], true);
				}
				chc.UpdateTextView(getView(), R.id.tv_KeyInstructions, getString(R.string.tvs_KeysInstruction), true);
			}
			break;
			case 1: {
				KeyMapping keymap = new KeyMapping();
				for (int i = 0; i < keymap.MainKeyTest.length; i++) {
					chc.AppendTextView(view, R.id.tv_KeysPending, keymap.MainKeyTest[i], true);
				}
				chc.UpdateTextView(getView(), R.id.tv_KeyInstructions, getString(R.string.tvs_KeysInstruction), true);
			}
			break;
			// Only this mode sets mpm, which onPause also checks, so the other modes never clear
			// mpowerKeyCheck.
			case 2:
				mpm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
				chc.AppendTextView(view, R.id.tv_KeysPending, KeyMapping.POWERKEY, true);
				// Holds a partial wake lock and the keep-screen-on window flag until onDestroy
				// releases them.
				engagewakelock();
				chc.UpdateTextView(getView(), R.id.tv_KeyInstructions, getString(R.string.tvs_KeysInstructionpower), true);
				mpowerKeyCheck = true;
				break;
			case 3: {
				KeyMapping keymap = new KeyMapping();
				for (int i = 0; i < keymap.MediaKeyTest_NoMute.length; i++) {
					chc.AppendTextView(view, R.id.tv_KeysPending, keymap.MediaKeyTest_NoMute[i], true);
				}
				chc.UpdateTextView(getView(), R.id.tv_KeyInstructions, getString(R.string.tvs_KeysInstruction), true);
			}
			break;
		}
		((BaseTestActivity) getActivity()).SetFailureData(textViewPending.getText().toString());
		super.onViewCreated(view,savedInstanceState);
	}

	@Override
	public void onResume() {
		mpowerKeyCheck = true;
		// Starts the height-matching task on its own thread each time the fragment resumes.
		Thread th = new Thread(formattextviews);
		th.start();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// In the power mode, a pause while the screen is still interactive stops reports from
		// counting until the next onResume; a pause caused by the screen turning off leaves the
		// flag set.
		if ((null != mpm) && mpm.isInteractive()) {
			mpowerKeyCheck = false;
		}
	}

	@Override
	public void onDestroy() {
		if (wl != null) {
			releasewakelock();
		}
		super.onDestroy();
	}

	public void myKeydown(String Keydescription) {
		chc.testinprogress(getActivity());
		// Other modes always count a report; the power mode counts it only while mpowerKeyCheck is
		// true.
		if (Mode != 2 || mpowerKeyCheck) {
			chc.UpdateTextView(getView(), R.id.tv_keystatus, getString(R.string.tvs_KeysPressed, Keydescription), true);
			// The label is moved and the failure data refreshed only when the helper finds the
			// description in the pending view; otherwise only the status line changes.
			if (chc.CheckTextViewforString(getView(), R.id.tv_KeysPending, Keydescription)) {
				int remaininglength = chc.RemoveTextfromTextView(getView(), R.id.tv_KeysPending, Keydescription);
				((BaseTestActivity) getActivity()).SetFailureData(textViewPending.getText().toString());
				chc.AppendTextView(getView(), R.id.tv_KeysPressed, Keydescription, true);
				// Once the returned remaining length drops below 1, the pass button is enabled.
				if (remaininglength < 1) {
					chc.enableFragmentPassbutton(getActivity());
				}
			}
		}
	}

	private void releasewakelock() {
		wl.release();
		// Cleared so that onDestroy's null check skips a second release.
		wl=null;
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void engagewakelock() {
		wl = mpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// Give the pressed-keys field the same height as the pending-keys field, then show it
	private final Runnable formattextviews = new Runnable() {

		@Override
		public void run() {
				try {
					// Waits 50 ms off the UI thread before reading the views.
					Thread.sleep(50,0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				righttextview= getActivity().findViewById(R.id.tv_KeysPressed);
				lefttextview= getActivity().findViewById(R.id.tv_KeysPending);
				// Both posts run on the UI thread in the order posted, so the pending view's
				// height is fixed before the pressed view copies it and is made visible.
				lefttextview.post(new Runnable() {
					public void run() {
						lefttextview.setHeight(lefttextview.getHeight());
					}
				});

				righttextview.post(new Runnable() {
					public void run() {
						righttextview.setHeight(lefttextview.getHeight());
						righttextview.setVisibility(View.VISIBLE);
					}
				});
		}
	};

}
