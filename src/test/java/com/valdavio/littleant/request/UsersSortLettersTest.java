/*
 * Feeds a hand-built platform reply through an anonymous subclass of ObjectRequest and checks the
 * pinyin sort fields that each parsed Users carries. A plain Contact is expected to follow the
 * same letter rule.
 */
package com.valdavio.littleant.request;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.valdavio.littleant.model.Contact;
import com.valdavio.littleant.model.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A users list from the platform, parsed as WebService's requests parse it, carries the pinyin
 * sort data of each name.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersSortLettersTest {

    @Test
    public void chineseNamesGetTheirSortLetters() {
        // There are five users: a plain Chinese name, a name starting with 吕, a user of type SGZH,
        // a name that begins with Latin letters, and an empty name.
        String reply = "{\"success\":true,\"time\":1,\"response\":["
                + "{\"colUid\":1,\"colUtype\":\"STUD\",\"userName\":\"张三\"},"
                + "{\"colUid\":2,\"colUtype\":\"PARE\",\"userName\":\"吕小明\"},"
                + "{\"colUid\":3,\"colUtype\":\"SGZH\",\"userName\":\"校园号\"},"
                + "{\"colUid\":4,\"colUtype\":\"TEAC\",\"userName\":\"Amy王\"},"
                + "{\"colUid\":5,\"colUtype\":\"STUD\",\"userName\":\"\"}]}";
        ObjectRequest<Users, QXResponse<List<Users>>> request = new ObjectRequest<Users, QXResponse<List<Users>>>() {
        };
        List<Users> users = request.parseNetworkResponse(
                new NetworkResponse(reply.getBytes(StandardCharsets.UTF_8))).result.getResult();

        // The sort key spells each character in upper-case pinyin followed by the character
        // itself. The sort letter is the key's first letter, and simpleSpell joins the initials:
        // ZHANG, SAN gives ZS.
        assertEquals("ZHANG 张 SAN 三", users.get(0).getSortKey());
        assertEquals("Z", users.get(0).getSortLetters());
        assertEquals("ZS", users.get(0).getSortToken().simpleSpell);
        // 吕 is spelt LV, so its ü is written as V, and the name files under L.
        assertEquals("LV 吕 XIAO 小 MING 明", users.get(1).getSortKey());
        assertEquals("L", users.get(1).getSortLetters());
        // The SGZH user is expected under '*' rather than under the initial of its name's pinyin.
        assertEquals("*", users.get(2).getSortLetters());
        // Latin letters are upper-cased and kept as one word with no character after them. Only
        // the Chinese part gets a trailing character.
        assertEquals("AMY WANG 王", users.get(3).getSortKey());
        assertEquals("A", users.get(3).getSortLetters());
        // An empty name has no letter to file under and falls to '#'.
        assertEquals("#", users.get(4).getSortLetters());
    }

    @Test
    public void aPlainContactGetsTheSortLetterOfItsName() {
        assertEquals("Z", new Contact("张三").getSortLetters());
    }
}
