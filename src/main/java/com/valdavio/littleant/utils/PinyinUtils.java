/*
 * Splits a string into PinyinUnits using one shared pinyin4j format, and can flatten a unit list
 * into a sort key. chineseStringToPinyinUnit fills the list, and getSortKey reads it back.
 * Characters with no pinyin are gathered into runs so their order is kept.
 */
package com.valdavio.littleant.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.List;

/**
 * Pinyin of names through pinyin4j: lower case, no tones, "v" for ü; a character with several
 * readings takes the first.
 */
public class PinyinUtils {

    /**
     * Configured once in the static block below, before any method can use it. Changing it changes
     * the output of every caller.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Adds to units each Chinese character of chinese with its pinyin, and each run of other
     * characters as it stands: "Tom张" gives "Tom", then "张" with "zhang". A null string adds none.
     */
    public static void chineseStringToPinyinUnit(String chinese, List<PinyinUnit> units) {
        if (chinese == null) {
            return;
        }
        // Collects consecutive characters that have no pinyin, so "ab" becomes one unit rather
        // than two.
        StringBuilder other = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char c = chinese.charAt(i);
            String pinyin = toPinyin(c);
            if (pinyin == null) {
                other.append(c);
                continue;
            }
            // The pending run is flushed before the Chinese unit is added, so units keep the
            // input's order. For example, "a张b" gives "a", then 张/zhang, then "b".
            if (other.length() > 0) {
                units.add(new PinyinUnit(other.toString(), null));
                other.setLength(0);
            }
            units.add(new PinyinUnit(String.valueOf(c), pinyin));
        }
        // Without this step, non-Chinese text at the end of the string would be lost.
        if (other.length() > 0) {
            units.add(new PinyinUnit(other.toString(), null));
        }
    }

    /**
     * Each unit's pinyin followed by its character, space separated: "张三" gives
     * "zhang 张 san 三".
     */
    public static String getSortKey(List<PinyinUnit> units) {
        StringBuilder key = new StringBuilder();
        for (PinyinUnit unit : units) {
            // A space is added between units but never before the first one.
            if (key.length() > 0) {
                key.append(' ');
            }
            // Only units with pinyin get it followed by a space. For example, ("Tom", null) then
            // ("张", "zhang") gives "Tom zhang 张".
            if (unit.getPinyin() != null) {
                key.append(unit.getPinyin()).append(' ');
            }
            key.append(unit.getOriginal());
        }
        return key.toString();
    }

    private static String toPinyin(char c) {
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // A null or empty array means pinyin4j knows no reading for the character, and the
            // caller then treats it as other text.
            return pinyins == null || pinyins.length == 0 ? null : pinyins[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // An invalid format combination also gives null, which turns every character into
            // plain text.
            return null;
        }
    }
}
