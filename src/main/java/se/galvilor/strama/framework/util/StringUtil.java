package se.galvilor.strama.framework.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class StringUtil {


    /**
     * checks if a string is null, empty or only whitespaces.
     *
     * @param text
     * @return true if text is null, empty or only whitespaces
     */
    public static boolean isBlank(@Nullable final CharSequence text) {
        // trim() drops every character up to U+0020, so "  \t\n" counts as blank.
        return text == null ||
                TextUtils.isEmpty(text) ||
                text.toString().trim().isEmpty();

    }
}
