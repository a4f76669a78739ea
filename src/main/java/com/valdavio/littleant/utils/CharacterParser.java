/*
 * Joins the pinyin units that PinyinUtils makes from a string into one lower-case, toneless
 * spelling. A single shared instance is used.
 */
package com.valdavio.littleant.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Chinese text into pinyin.
 */
public class CharacterParser {

    /**
     * Created eagerly. It has no fields, so sharing it across threads shares no state.
     */
    private static final CharacterParser INSTANCE = new CharacterParser();

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * The pinyin of each Chinese character, other characters as they stand: "张三a" gives
     * "zhangsana".
     */
    public String getSelling(String chs) {
        List<PinyinUnit> units = new ArrayList<>();
        // A null string adds no units, so the result is empty rather than an exception.
        PinyinUtils.chineseStringToPinyinUnit(chs, units);
        StringBuilder selling = new StringBuilder();
        for (PinyinUnit unit : units) {
            // Units with null pinyin are runs of non-Chinese text and are kept as they are.
            selling.append(unit.getPinyin() != null ? unit.getPinyin() : unit.getOriginal());
        }
        return selling.toString();
    }
}
