/*
 * An immutable pair of original text and pinyin, set once in the constructor. A null pinyin marks
 * a run of non-Chinese text.
 */
package com.valdavio.littleant.utils;

/**
 * One piece of a name: a Chinese character with its pinyin, or a run of other characters
 * (pinyin null).
 */
public class PinyinUnit {

    private final String original;

    private final String pinyin;

    public PinyinUnit(String original, String pinyin) {
        this.original = original;
        this.pinyin = pinyin;
    }

    public String getOriginal() {
        return original;
    }

    public String getPinyin() {
        return pinyin;
    }
}
