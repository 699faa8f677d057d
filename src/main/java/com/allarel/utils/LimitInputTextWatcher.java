package com.allarel.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a password field to printable ASCII without spaces (what HLUtils.isPassword accepts):
 * any other character typed or pasted is removed as it arrives.
 */
public class LimitInputTextWatcher implements TextWatcher {

    private static final String DISALLOWED = "[^\\x21-\\x7E]";

    private final EditText et;

    public LimitInputTextWatcher(EditText et) {
        this.et = et;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        String filtered = text.replaceAll(DISALLOWED, "");
        if (!filtered.equals(text)) {
            // Rewriting the text calls this watcher again, which then finds nothing to remove.
            int cursor = Math.min(et.getSelectionStart(), filtered.length());
            et.setText(filtered);
            et.setSelection(Math.max(cursor, 0));
        }
    }
}
