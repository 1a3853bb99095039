/*
 * Translates Android key codes into the display labels used by the key tests, and holds the label
 * lists each test expects. GetKeycode picks a label through an if-else chain over KeyEvent codes
 * and can add whether the event was a press or a release. The arrays list the labels a test must
 * collect. Most labels come from string resources, read through MyApp's static context when the
 * class is first loaded, so the application object must exist before any use. The letter labels
 * are fixed text ending in a space.
 */
package com.garrobex.bbve;

import android.view.KeyEvent;

class KeyMapping {
	/**
	 * GetKeycode joins one of these two texts to a key label after a comma when the caller asks
	 * for the action as well as the key.
	 */
	private static final String KEYPRESS = "Key Pressed";
	private static final String KEYRELEASE = "Key Released";
	/**
	 * Public because the power key test lists this label directly; it appears in none of the
	 * arrays below.
	 */
	public static final String POWERKEY = MyApp.getAppContext().getString(R.string.kbs_powerkey);
	private static final String VOLUMEUP = MyApp.getAppContext().getString(R.string.kbs_volumeup);
	private static final String VOLUMEDOWN = MyApp.getAppContext().getString(R.string.kbs_volumedown);
	private static final String VOLUMEMUTE = MyApp.getAppContext().getString(R.string.kbs_mute);
	private static final String ENTER = MyApp.getAppContext().getString(R.string.kbs_enter);
	private static final String DELETE = MyApp.getAppContext().getString(R.string.kbs_delete);
	private static final String ALTLEFT = MyApp.getAppContext().getString(R.string.kbs_leftalt);
	private static final String SHIFTLEFT = MyApp.getAppContext().getString(R.string.kbs_leftshift);
	private static final String SHIFTRIGHT = MyApp.getAppContext().getString(R.string.kbs_rightshift);
	private static final String SPACE = MyApp.getAppContext().getString(R.string.kbs_space);
	private static final String SYM = MyApp.getAppContext().getString(R.string.kbs_sym);
	/**
	 * Fixed text rather than a resource, and in no test array, so only GetKeycode produces it.
	 */
	private static final String BACK = "Android Back";
	public static final String MEDIAKEY = MyApp.getAppContext().getString(R.string.kbs_MediaKey);

	/**
	 * Each letter label ends in a space, so any text matched against these labels must carry it
	 * too, for example "Q " and not "Q".
	 */
	private static final String Q_Key = "Q ";
	private static final String W_Key = "W ";
	private static final String E_Key = "E ";
	private static final String R_Key = "R ";
	private static final String T_Key = "T ";
	private static final String Y_Key = "Y ";
	private static final String U_Key = "U ";
	private static final String I_Key = "I ";
	private static final String O_Key = "O ";
	private static final String P_Key = "P ";
	private static final String A_Key = "A ";
	private static final String S_Key = "S ";
	private static final String D_Key = "D ";
	private static final String F_Key = "F ";
	private static final String G_Key = "G ";
	private static final String H_Key = "H ";
	private static final String J_Key = "J ";
	private static final String K_Key = "K ";
	private static final String L_Key = "L ";
	private static final String Z_Key = "Z ";
	private static final String X_Key = "X ";
	private static final String C_Key = "C ";
	private static final String V_Key = "V ";
	private static final String B_Key = "B ";
	private static final String N_Key = "N ";
	private static final String M_Key = "M ";

	private static final String ZERO_Key = "0 ";
	/**
	 * Returned for KEYCODE_4 in GetKeycode.
	 */
	private static final String FOUR_Key = "$ ";

	/**
	 * Instance fields, so a caller builds a KeyMapping to read them; the fragment appends the
	 * labels in this order.
	 */
	final String[] MediaKeyTest = {VOLUMEUP,VOLUMEMUTE,VOLUMEDOWN};
	final String[] MediaKeyTest_NoMute = {VOLUMEUP,VOLUMEDOWN};

	/**
	 * Labels for the main keyboard test: the 26 letters, the 0 and 4 labels and seven named keys,
	 * 35 in all; power, volume, back and media keys are not among them.
	 */
	final String[] MainKeyTest = {Q_Key, W_Key, E_Key, R_Key, T_Key, Y_Key, U_Key, I_Key, O_Key, P_Key,
									A_Key, S_Key, D_Key, F_Key, G_Key, H_Key, J_Key, K_Key, L_Key, DELETE,
									ALTLEFT, Z_Key, X_Key, C_Key, V_Key, B_Key, N_Key, M_Key, FOUR_Key, ENTER, SHIFTLEFT, ZERO_Key, SPACE, SYM, SHIFTRIGHT};

	/**
	 * Returns the label for Keycode, or an empty string for any code not mapped below. With
	 * keyonly false, ACTION_DOWN adds ",Key Pressed" and ACTION_UP adds ",Key Released": KEYCODE_Q
	 * with ACTION_DOWN gives "Q ,Key Pressed", while keyonly true gives just "Q ".
	 */
	public String GetKeycode(int Keycode, int action, boolean keyonly) {
		String KeyPressed = "";
		String Action = "";
		if (Keycode == KeyEvent.KEYCODE_POWER) {
			KeyPressed = POWERKEY;
		} else if (Keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			KeyPressed = VOLUMEUP;
		} else if (Keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			KeyPressed = VOLUMEDOWN;
		} else if (Keycode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			KeyPressed = VOLUMEMUTE;
		} else if (Keycode == KeyEvent.KEYCODE_DEL) {
			KeyPressed = DELETE;
		} else if (Keycode == KeyEvent.KEYCODE_ENTER) {
			KeyPressed = ENTER;
		} else if (Keycode == KeyEvent.KEYCODE_ALT_LEFT) {
			KeyPressed = ALTLEFT;
		} else if (Keycode == KeyEvent.KEYCODE_SHIFT_LEFT) {
			KeyPressed = SHIFTLEFT;
		} else if (Keycode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
			KeyPressed = SHIFTRIGHT;
		} else if (Keycode == KeyEvent.KEYCODE_SPACE) {
			KeyPressed = SPACE;
		} else if (Keycode == KeyEvent.KEYCODE_SYM) {
			KeyPressed = SYM;
		} else if (Keycode == KeyEvent.KEYCODE_BACK) {
			KeyPressed = BACK;
		} else if (Keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
			KeyPressed = MEDIAKEY;
		} else if (Keycode == KeyEvent.KEYCODE_Q) {
			KeyPressed = Q_Key;
		} else if (Keycode == KeyEvent.KEYCODE_W) {
			KeyPressed = W_Key;
		} else if (Keycode == KeyEvent.KEYCODE_E) {
			KeyPressed = E_Key;
		} else if (Keycode == KeyEvent.KEYCODE_R) {
			KeyPressed = R_Key;
		} else if (Keycode == KeyEvent.KEYCODE_T) {
			KeyPressed = T_Key;
		} else if (Keycode == KeyEvent.KEYCODE_Y) {
			KeyPressed = Y_Key;
		} else if (Keycode == KeyEvent.KEYCODE_U) {
			KeyPressed = U_Key;
		} else if (Keycode == KeyEvent.KEYCODE_I) {
			KeyPressed = I_Key;
		} else if (Keycode == KeyEvent.KEYCODE_O) {
			KeyPressed = O_Key;
		} else if (Keycode == KeyEvent.KEYCODE_P) {
			KeyPressed = P_Key;
		} else if (Keycode == KeyEvent.KEYCODE_A) {
			KeyPressed = A_Key;
		} else if (Keycode == KeyEvent.KEYCODE_S) {
			KeyPressed = S_Key;
		} else if (Keycode == KeyEvent.KEYCODE_D) {
			KeyPressed = D_Key;
		} else if (Keycode == KeyEvent.KEYCODE_F) {
			KeyPressed = F_Key;
		} else if (Keycode == KeyEvent.KEYCODE_G) {
			KeyPressed = G_Key;
		} else if (Keycode == KeyEvent.KEYCODE_H) {
			KeyPressed = H_Key;
		} else if (Keycode == KeyEvent.KEYCODE_J) {
			KeyPressed = J_Key;
		} else if (Keycode == KeyEvent.KEYCODE_K) {
			KeyPressed = K_Key;
		} else if (Keycode == KeyEvent.KEYCODE_L) {
			KeyPressed = L_Key;
		} else if (Keycode == KeyEvent.KEYCODE_Z) {
			KeyPressed = Z_Key;
		} else if (Keycode == KeyEvent.KEYCODE_X) {
			KeyPressed = X_Key;
		} else if (Keycode == KeyEvent.KEYCODE_C) {
			KeyPressed = C_Key;
		} else if (Keycode == KeyEvent.KEYCODE_V) {
			KeyPressed = V_Key;
		} else if (Keycode == KeyEvent.KEYCODE_B) {
			KeyPressed = B_Key;
		} else if (Keycode == KeyEvent.KEYCODE_N) {
			KeyPressed = N_Key;
		} else if (Keycode == KeyEvent.KEYCODE_M) {
			KeyPressed = M_Key;
		} else if (Keycode == KeyEvent.KEYCODE_0) {
			KeyPressed = ZERO_Key;
		} else if (Keycode == KeyEvent.KEYCODE_4) {
			KeyPressed = FOUR_Key;
		} else {
			return KeyPressed;
		}
		if (!keyonly) {
			if (action == KeyEvent.ACTION_DOWN) {
				Action = KEYPRESS;
			} else if (action == KeyEvent.ACTION_UP) {
				Action = KEYRELEASE;
			}
			// Action stays empty for actions other than down and up, so the bare label is returned
			// with no trailing comma.
			if (!Action.isEmpty()) {
				KeyPressed = KeyPressed + "," + Action;
			}
		}
		return KeyPressed;
	}
}
