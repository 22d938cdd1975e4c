package com.pelnelio.java.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TextUtils {

    private TextUtils() {
    }

    /** @return true when the text is null or "" */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** @return true when the text is not null and not blank */
    public static boolean hasContent(String text) {
        return text != null && !text.isBlank();
    }

    public static String catenateStrings(Collection<String> strings, String separator) {
        return String.join(separator, strings);
    }

    /** @return the non-empty pieces of the text between the separators */
    public static List<String> splitByCharacterToList(String text, char separator) {
        List<String> pieces = new ArrayList<>();
        if (text == null) {
            return pieces;
        }
        for (String piece : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        return pieces;
    }
}
