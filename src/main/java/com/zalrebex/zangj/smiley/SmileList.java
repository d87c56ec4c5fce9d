/*
 * Builds a fixed list of six smiley entries, each pairing a drawable resource id with its text
 * code, kept in array order.
 */
package com.zalrebex.zangj.smiley;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.model.StatusInfo;

import java.util.ArrayList;

public class SmileList {
    private ArrayList<StatusInfo> items;

    public SmileList() {
        items = new ArrayList<StatusInfo>();
        Integer[] res = {Integer.valueOf(R.drawable.hand_like_smile),
                Integer.valueOf(R.drawable.hand_dislike_smile),
                Integer.valueOf(R.drawable.question_smile),
                Integer.valueOf(R.drawable.hehe_smile),
                Integer.valueOf(R.drawable.kiss2_smile),
                Integer.valueOf(R.drawable.cant_talk_smile),
        };
        // Entries are paired with res by index, so both arrays must keep the same length and
        // order; the loop runs to res.length, so a shorter txtMsg throws
        // ArrayIndexOutOfBoundsException.
        String[] txtMsg = {
                "(LIKE)",
                "(DISLIKE)",
                "<?",
                "|D",
                "(LIPS)",
                ":X"
        };

        for (int i = 0; i < res.length; i++) {
            StatusInfo smileList = new StatusInfo();
            smileList.setCode(res[i].intValue());
            smileList.setMessage(txtMsg[i]);
            items.add(smileList);
        }
    }

    /**
     * Any position outside 0 to 5 throws IndexOutOfBoundsException.
     */
    public StatusInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this instance's items.
     */
    public ArrayList<StatusInfo> getItems() {
        return items;
    }
}
