/*
 * Turns an answer code from the device into text: choice answers are a bit mask where 1, 2, 4 and
 * 8 stand for A to D, 17 and 18 give "true" and "false", and type 3 with key 48 gives "responder".
 */
package com.cysafen.bleControl.Entity;

import java.util.HashMap;
import java.util.Map;

public class AnswerMap {
    private static Map<Integer,String> map = new HashMap<Integer,String>(){
        {
            put(1,"A");put(2,"B");put(4,"C");put(8,"D");
            put(3,"AB");put(5,"AC");put(9,"AD");
            put(6,"BC");put(10,"BD");
            put(12,"CD");
            put(7,"ABC");put(11,"ABD");
            put(13,"ACD");
            put(14,"BCD");
            put(15,"ABCD");
        }
    };

    /**
     * Returns "00" when no case matches, but for type 1 a key outside 1 to 15 returns null from
     * the map. Example: type 1, key 11 = 8+2+1 gives "ABD".
     */
    public static String getAnswerStr(int subjectType,int key){
        String str = "00";
        if(subjectType==0&&key==0){
            str = "00";
        }else if(subjectType==1){
            str = map.get(key);
        }else if(subjectType==2){
            if(key==17){
                str="true";
            }else if(key==18){
                str="false";
            }
        }else if(subjectType==3&&key==48){
            str = "responder";
        }
        return str;
    }
}
