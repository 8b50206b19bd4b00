package com.jalledor.tools;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the given characters from any text typed or pasted.
 */
public class MyInputFilter implements InputFilter {
	private String invalid;

	public MyInputFilter(char[] invalidChars) {
		// An empty array drops nothing.
		this.invalid = new String(invalidChars);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		// Only the inserted range source[start, end) is filtered; text already in dest is left
		// alone.
		for (int i = start; i < end; i++) {
			if (invalid.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
		}
		// null keeps the input as it is
		return kept.length() == end - start ? null : kept;
	}
}
