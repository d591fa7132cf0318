package root_menu.zone_view;

import android.util.Pair;

import com.ralvevan.im.bean.Friend;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups friends into sections by the initial letter of their names, for ZoneAdapter and the
 * letter bar.
 */
public class Data {
    /**
     * Section letter to the adapter position of that section's first row, in the order the
     * sections are listed. Rebuilt by every formattingFriend call.
     */
    public static TreeMap<String, Integer> letter_navi;

    /**
     * Section order: "@" (the caller's entry for the list header) first, then A to Z, then "#"
     * for names that start with anything else.
     */
    private static final Comparator<String> ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return rank(a) != rank(b) ? rank(a) - rank(b) : a.compareTo(b);
        }

        private int rank(String s) {
            return "@".equals(s) ? 0 : "#".equals(s) ? 2 : 1;
        }
    };

    /**
     * GB2312 area-position codes where each initial's first-level characters begin; those
     * characters are laid out in pinyin order. The last value is the end of the first level.
     */
    private static final int[] GB_BOUNDS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
            3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * Fills each friend's Zone fields (data0 avatar, data1 name, data4 chat target) and returns
     * the sections in letter order, names sorted within each.
     */
    public List<Pair<String, List<Zone>>> formattingFriend(List<Friend> friends) {
        TreeMap<String, List<Zone>> sections = new TreeMap<>(ORDER);
        if (friends != null) {
            for (Friend friend : friends) {
                friend.data0 = friend.getuHeadImg();
                friend.data1 = friend.getuName();
                friend.data4 = friend.getId();
                String letter = getInitial(friend.data1);
                List<Zone> section = sections.get(letter);
                if (section == null) {
                    section = new ArrayList<>();
                    sections.put(letter, section);
                }
                section.add(friend);
            }
        }
        final Collator collator = Collator.getInstance(Locale.CHINA);
        List<Pair<String, List<Zone>>> all = new ArrayList<>();
        letter_navi = new TreeMap<>(ORDER);
        int position = 0;
        for (Map.Entry<String, List<Zone>> entry : sections.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<Zone>() {
                @Override
                public int compare(Zone a, Zone b) {
                    return collator.compare(a.data1 == null ? "" : a.data1, b.data1 == null ? "" : b.data1);
                }
            });
            letter_navi.put(entry.getKey(), position);
            all.add(new Pair<>(entry.getKey(), entry.getValue()));
            position += entry.getValue().size();
        }
        return all;
    }

    /**
     * The upper-case initial of a name: the letter itself for Latin names, the pinyin initial for
     * first-level GB2312 Chinese characters, "#" for anything else.
     */
    private static String getInitial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#";
        }
        char c = name.trim().charAt(0);
        if (c < 128) {
            return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
        }
        try {
            byte[] bytes = String.valueOf(c).getBytes("GB2312");
            if (bytes.length == 2) {
                int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
                for (int i = 0; i < GB_LETTERS.length(); i++) {
                    if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
                        return String.valueOf(GB_LETTERS.charAt(i));
                    }
                }
            }
        } catch (Exception e) {
        }
        return "#";
    }
}
