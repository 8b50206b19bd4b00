package com.jalledor.tools;

import android.widget.EditText;

/**
 * Checks of text fields; the callers show their own messages.
 */
public class Validation {
	/** True when the field holds something other than blanks. */
	public static boolean hasText(EditText et) {
		return et != null && et.getText().toString().trim().length() > 0;
	}

	/** True when both fields hold exactly the same text. */
	public static boolean isTheSame(EditText et1, EditText et2) {
		// Unlike hasText, this needs non-null fields. It compares untrimmed text, so "a " differs
		// from "a".
		return et1.getText().toString().equals(et2.getText().toString());
	}
}
