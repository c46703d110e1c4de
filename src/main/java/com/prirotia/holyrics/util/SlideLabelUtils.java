package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.SlideLabel;
import com.prirotia.holyrics.model.pojo.ParagraphApp;

import java.util.List;

public class SlideLabelUtils {

    /**
     * Upper-case initials of the words, with numbers kept whole, cut to
     * SlideLabel.SHORT_NAME_MAX_LENGTH: "Verse 2" gives "V2", "Pre Chorus" gives "PC".
     */
    public static String generateShortName(String name) {
        StringBuilder sb = new StringBuilder();
        for (String word : StrUtils.notNull(name).trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (word.matches("\\d+")) {
                sb.append(word);
            } else {
                sb.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return StrUtils.maxLength(sb.toString(), SlideLabel.SHORT_NAME_MAX_LENGTH);
    }

    /**
     * True when both rows exist and have the same slide label, so a label is shown once per
     * group. An index out of range (e.g. -1 before the first row) gives false.
     */
    public static boolean isSameSlideLabelGroupCompat(List<ParagraphApp> list, int pos, int otherPos) {
        if (pos < 0 || otherPos < 0 || pos >= list.size() || otherPos >= list.size()) {
            return false;
        }
        return list.get(pos).getSlideLabel().equals(list.get(otherPos).getSlideLabel());
    }
}
