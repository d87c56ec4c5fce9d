package com.zalrebex.zangj.core.contacts;

import java.util.ArrayList;
import java.util.List;

public class ListFilterUtils {

    /**
     * Keeps the items that the scorer gives a positive score, in their order. A score of 0 leaves
     * the item out; a negative score stops the filtering and the result is null.
     */
    public static <T> List<T> filter(List<T> list, Scorer<T> scorer) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            int score = scorer.score(item);
            if (score < 0) {
                return null;
            }
            if (score > 0) {
                result.add(item);
            }
        }
        return result;
    }
}
