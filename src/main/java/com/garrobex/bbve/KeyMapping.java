package com.garrobex.bbve;

import android.view.KeyEvent;

/**
 * Maps Android key codes to the labels shown in the key test. The test lists below use the same
 * label strings, so a key only matches if its label here is identical, trailing space included.
 */
class KeyMapping {
	private static final String KEYPRESS = "Key Pressed";
	private static final String KEYRELEASE = "Key Released";
	/**
	 * These labels are read from resources when the class is first loaded. That must happen after
	 * MyApp has been constructed, or getAppContext returns null.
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
	 * Back and the media key have labels but appear in none of the test lists below.
	 */
	private static final String BACK = "Android Back";
	public static final String MEDIAKEY = MyApp.getAppContext().getString(R.string.kbs_MediaKey);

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
	 * The label for the 4 key (key code 11) is "$ ".
	 */
	private static final String FOUR_Key = "$ ";

	/**
	 * The order here is the order the pending keys are listed on screen.
	 */
	final String[] MediaKeyTest = {VOLUMEUP,VOLUMEMUTE,VOLUMEDOWN};
	final String[] MediaKeyTest_NoMute = {VOLUMEUP,VOLUMEDOWN};

	final String[] MainKeyTest = {Q_Key, W_Key, E_Key, R_Key, T_Key, Y_Key, U_Key, I_Key, O_Key, P_Key,
									A_Key, S_Key, D_Key, F_Key, G_Key, H_Key, J_Key, K_Key, L_Key, DELETE,
									ALTLEFT, Z_Key, X_Key, C_Key, V_Key, B_Key, N_Key, M_Key, FOUR_Key, ENTER, SHIFTLEFT, ZERO_Key, SPACE, SYM, SHIFTRIGHT};

	/**
	 * Returns the label for a key code, followed by ",Key Pressed" or ",Key Released" unless
	 * keyonly is set. Example: 24 with ACTION_DOWN and keyonly false gives the volume-up label
	 * plus ",Key Pressed"; with keyonly true it gives just the label.
	 */
	public String GetKeycode(int Keycode, int action, boolean keyonly) {
		String KeyPressed = "";
		String Action = "";
		// Values are KeyEvent key codes, e.g. 26 is KEYCODE_POWER and 79 is KEYCODE_HEADSETHOOK.
		if (Keycode == 26) {
			KeyPressed = POWERKEY;
		} else if (Keycode == 24) {
			KeyPressed = VOLUMEUP;
		} else if (Keycode == 25) {
			KeyPressed = VOLUMEDOWN;
		} else if (Keycode == 164) {
			KeyPressed = VOLUMEMUTE;
		} else if (Keycode == 67) {
			KeyPressed = DELETE;
		} else if (Keycode == 66) {
			KeyPressed = ENTER;
		} else if (Keycode == 57) {
			KeyPressed = ALTLEFT;
		} else if (Keycode == 59) {
			KeyPressed = SHIFTLEFT;
		} else if (Keycode == 60) {
			KeyPressed = SHIFTRIGHT;
		} else if (Keycode == 62) {
			KeyPressed = SPACE;
		} else if (Keycode == 63) {
			KeyPressed = SYM;
		} else if (Keycode == 4) {
			KeyPressed = BACK;
		} else if (Keycode == 79) {
			KeyPressed = MEDIAKEY;
		} else if (Keycode == 45) {
			KeyPressed = Q_Key;
		} else if (Keycode == 51) {
			KeyPressed = W_Key;
		} else if (Keycode == 33) {
			KeyPressed = E_Key;
		} else if (Keycode == 46) {
			KeyPressed = R_Key;
		} else if (Keycode == 48) {
			KeyPressed = T_Key;
		} else if (Keycode == 53) {
			KeyPressed = Y_Key;
		} else if (Keycode == 49) {
			KeyPressed = U_Key;
		} else if (Keycode == 37) {
			KeyPressed = I_Key;
		} else if (Keycode == 43) {
			KeyPressed = O_Key;
		} else if (Keycode == 44) {
			KeyPressed = P_Key;
		} else if (Keycode == 29) {
			KeyPressed = A_Key;
		} else if (Keycode == 47) {
			KeyPressed = S_Key;
		} else if (Keycode == 32) {
			KeyPressed = D_Key;
		} else if (Keycode == 34) {
			KeyPressed = F_Key;
		} else if (Keycode == 35) {
			KeyPressed = G_Key;
		} else if (Keycode == 36) {
			KeyPressed = H_Key;
		} else if (Keycode == 38) {
			KeyPressed = J_Key;
		} else if (Keycode == 39) {
			KeyPressed = K_Key;
		} else if (Keycode == 40) {
			KeyPressed = L_Key;
		} else if (Keycode == 54) {
			KeyPressed = Z_Key;
		} else if (Keycode == 52) {
			KeyPressed = X_Key;
		} else if (Keycode == 31) {
			KeyPressed = C_Key;
		} else if (Keycode == 50) {
			KeyPressed = V_Key;
		} else if (Keycode == 30) {
			KeyPressed = B_Key;
		} else if (Keycode == 42) {
			KeyPressed = N_Key;
		} else if (Keycode == 41) {
			KeyPressed = M_Key;
		} else if (Keycode == 7) {
			KeyPressed = ZERO_Key;
		} else if (Keycode == 11) {
			KeyPressed = FOUR_Key;
		} else {
			// An unmapped key code returns an empty string with no action suffix, whatever keyonly
			// is.
			return KeyPressed;
		}
		if (!keyonly) {
			if (action == KeyEvent.ACTION_DOWN) {
				Action = KEYPRESS;
			} else if (action == KeyEvent.ACTION_UP) {
				Action = KEYRELEASE;
			}
			// Actions other than down and up, such as ACTION_MULTIPLE, get no suffix.
			if (!Action.isEmpty()) {
				KeyPressed = KeyPressed + "," + Action;
			}
		}
		return KeyPressed;
	}
}
