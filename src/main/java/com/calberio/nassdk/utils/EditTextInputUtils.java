package com.calberio.nassdk.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Input filters for name fields (new folder, rename, search). Each call adds its filter to the
 * ones the field already has, so both can be applied to one field.
 */
public class EditTextInputUtils {

    /**
     * Characters a file or folder name on the NAS may not contain.
     */
    private static final String SPECIAL_CHARS = "\\/:*?\"<>|";

    /**
     * Drops every space typed or pasted into the field.
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return strip(source, start, end, " ");
            }
        });
    }

    /**
     * Drops the characters that are not allowed in a file name: \ / : * ? " < > |.
     */
    public static void setEditTextInhibitInputSpeChat(Context context, EditText editText) {
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return strip(source, start, end, SPECIAL_CHARS);
            }
        });
    }

    /**
     * Returns null (accept as is) when source[start, end) holds none of the banned characters,
     * otherwise the text without them.
     */
    private static CharSequence strip(CharSequence source, int start, int end, String banned) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (banned.indexOf(c) >= 0) {
                if (sb == null) {
                    sb = new StringBuilder(source.subSequence(start, i));
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? null : sb.toString();
    }

    private static void addFilter(EditText editText, InputFilter filter) {
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = filter;
        editText.setFilters(filters);
    }
}
