/*
 * Turns a subject type and answer code into display text. Type 1 answers are bit masks (A=1, B=2,
 * C=4, D=8), e.g. 5 gives "AC" and 15 gives "ABCD".
 */
package com.jaldero.bleControl.Entity;

import java.util.HashMap;
import java.util.Map;

public class AnswerMap {
    private static Map<Integer, String> map = new HashMap<Integer, String>(){{
        put(1,"A");
        put(2,"B");
        put(4,"C");
        put(8,"D");
        put(3,"AB");
        put(5,"AC");
        put(9,"AD");
        put(6,"BC");
        put(10,"BD");
        put(12,"CD");
        put(7,"ABC");
        put(11,"ABD");
        put(13,"ACD");
        put(14,"BCD");
        put(15,"ABCD");
    }};
    public static String getAnswerStr(int subjectType,int answer){
        if (subjectType==0&&answer==0){
            return "00";
        }
        if (subjectType==1){
            // Masks outside the map, such as 0 or 16, return null rather than "00". Type 2 maps
            // only 0x11 and 0x12, type 3 only 0x30, and anything else falls through to "00".
            return map.get(answer);
        }
        if (subjectType==2){
            if (answer==0x11){
                return "true";
            } else if (answer==0x12){
                return "false";
            }
        }
        if (subjectType==3&&answer==0x30){
            return "responder";
        }
        return "00";
    }
}
