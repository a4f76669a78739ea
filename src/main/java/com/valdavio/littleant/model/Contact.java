/*
 * Pairs a display name with pinyin sort data. setName turns the name into PinyinUnits, builds an
 * upper-cased sortKey, takes the group letter from the key's first character (or, if the key is
 * blank, from the name via characterParser), and splits the key into initials and full spelling.
 * When the instance is a Users with a public-account colUtype, the group is * instead. equals and
 * hashCode rest on name plus sortKey, and the other setters store their value without recomputing
 * anything.
 */
package com.valdavio.littleant.model;

import com.valdavio.littleant.utils.CharacterParser;
import com.valdavio.littleant.utils.PinyinUnit;
import com.valdavio.littleant.utils.PinyinUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Contact implements Serializable {

    /**
     * 显示的数据
     */
    private String name;

    /**
     * 数据拼音的排序键,用于排序
     */
    private String sortKey;

    /**
     * 显示数据拼音的首字母
     */
    private String sortLetters;

    /**
     * 数据拼音的分析,包括简拼和全拼
     */
    private SortToken sortToken = new SortToken();

    /**
     * Obtained from CharacterParser.getInstance(); used only by getSortLetter, the fallback when
     * sortKey is blank.
     */
    private CharacterParser characterParser = CharacterParser.getInstance();

    /**
     * 正则表达式,用于匹配汉字
     */
    private String chReg = "[\\u4E00-\\u9FA5]+";

    /**
     * Hashes name and sortKey, the same two fields equals compares; Users replaces both methods
     * with colUid.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((sortKey == null) ? 0 : sortKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check: a plain Contact is never equal to a Users, even with the same name
        // and key.
        if (getClass() != obj.getClass())
            return false;
        Contact other = (Contact) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (sortKey == null) {
            if (other.sortKey != null)
                return false;
        } else if (!sortKey.equals(other.sortKey))
            return false;
        return true;
    }

    /**
     * Spaces are removed first, then runs of Chinese characters act as separators. Example:
     * LI李MING明 splits into LI and MING, giving simpleSpell LM and wholeSpell LIMING; a key of
     * space-separated syllables alone collapses into one segment with a single initial. A null or
     * empty key yields empty strings.
     */
    private SortToken parseSortKey(String sortKey) {
        SortToken token = new SortToken();
        if (sortKey != null && sortKey.length() > 0) {
            String[] enStrs = sortKey.replace(" ", "").split(chReg);
            for (int i = 0, length = enStrs.length; i < length; i++) {
                String eng = enStrs[i];
                if (eng.length() > 0) {
                    // 获取简拼
                    token.simpleSpell += eng.charAt(0);
                    // 获取全拼
                    token.wholeSpell += eng;
                }
            }
        }
        return token;
    }

    /**
     * 取sortKey的首字母作为分组字母；公众号为*，非字母为#，sortKey为空时返回null
     */
    private String getSortLetterBySortKey(String sortKey) {

        // Null tells setName to fall back to the name-based letter.
        if (sortKey == null || "".equals(sortKey.trim())) {
            return null;
        }
        String firstCharterKey = sortKey.trim().substring(0, 1);
        String firstCharterKeyUpper = firstCharterKey.toUpperCase(Locale.CHINESE);
        // Default group for a first character outside A–Z: a key of 3D gives #.
        String firstLetter = "#";
        // Only a Users has a colUtype; any other Contact groups by its letter alone.
        Users user = this instanceof Users ? (Users) this : null;
        if (user != null && user.getColUtype() != null) {
            // The three public-account types go under * whatever their first letter, so colUtype
            // must already be set when setName runs for this to apply.
            if ((user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG_WEB) || user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG_NATIVE) || user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG))) {
                firstLetter = "*";
            } else if (firstCharterKeyUpper.matches("[A-Z]")) {
                firstLetter = firstCharterKeyUpper.toUpperCase(Locale.CHINESE);
            }
        } else if (firstCharterKeyUpper.matches("[A-Z]")) {
            firstLetter = firstCharterKeyUpper.toUpperCase(Locale.CHINESE);
        }
        return firstLetter;
    }

    /**
     * Used by setName when sortKey is blank: takes the first character of characterParser's
     * spelling of the name and applies the same *, letter or # rules.
     */
    private String getSortLetter(String name) {
        String sortLetters = "#";
        if (name != null) {
            // An empty name has no first letter and keeps "#" (or "*").
            String pinyin = characterParser.getSelling(name);
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
            Users user = this instanceof Users ? (Users) this : null;
            if (user != null && user.getColUtype() != null) {
                if ((user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG_WEB) || user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG_NATIVE) || user.getColUtype().equals(Users.TYPE_S_GONG_ZHONG))) {
                    sortLetters = "*";
                } else if (sortString.matches("[A-Z]")) {
                    sortLetters = sortString.toUpperCase(Locale.CHINESE);
                }
            } else if (sortString.matches("[A-Z]")) {
                sortLetters = sortString.toUpperCase(Locale.CHINESE);
            }
        }
        return sortLetters;
    }

    public Contact() {
    }

    public Contact(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Order matters: sortKey is built first, the group letter comes from it (or from the name if
     * it is blank), and sortToken is parsed from it; every call overwrites all three.
     */
    public void setName(String name) {
        this.name = name;

        List<PinyinUnit> units = new ArrayList<>();
        PinyinUtils.chineseStringToPinyinUnit(name, units);
        sortKey = PinyinUtils.getSortKey(units).toUpperCase(Locale.getDefault());
        String sortLetters = getSortLetterBySortKey(sortKey);
        if (sortLetters == null)
            sortLetters = getSortLetter(name);
        sortToken = parseSortKey(sortKey);
        this.sortLetters = sortLetters;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Stores only the key; sortLetters and sortToken keep what the last setName derived, while
     * equals and hashCode change with it.
     */
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public SortToken getSortToken() {
        return sortToken;
    }

    public void setSortToken(SortToken sortToken) {
        this.sortToken = sortToken;
    }

    /**
     * 数据拼音的简拼、全拼及中文名
     */
    public static class SortToken implements Serializable {
        public String simpleSpell = "";
        public String wholeSpell = "";
        public String chName = "";
    }

    @Override
    public String toString() {
        // SortToken has no toString of its own, so it prints as class name and hash code.
        return "Contact{" +
                "name='" + name + '\'' +
                ", sortKey='" + sortKey + '\'' +
                ", sortLetters='" + sortLetters + '\'' +
                ", sortToken=" + sortToken +
                ", characterParser=" + characterParser +
                ", chReg='" + chReg + '\'' +
                '}';
    }
}
