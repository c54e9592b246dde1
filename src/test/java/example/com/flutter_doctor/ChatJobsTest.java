/*
 * Drives the IM methods of chatMessageChannel and checks their effect through ChatMessagePlugin's
 * static fields, read by reflection, or through replies awaited with call. Methods that give no
 * reply are fired with send and checked at once, so the tests count on the handler and the IM
 * callbacks having run before send returns. Each test logs in first because the in-memory IM
 * classes refuse every call while nobody is logged in, and fresh IDs keep the tests apart because
 * that state lasts for the whole run.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMMessage;

import example.com.flutter_doctor.chat.ChatMessagePlugin;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The IM jobs of the chat channel. */
public class ChatJobsTest extends ChannelTestCase {

    /**
     * get(null) reads a static field, so a renamed or non-static field fails the test with an
     * exception.
     */
    private static Object field(String name) throws Exception {
        Field field = ChatMessagePlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @SuppressWarnings("unchecked")
    private static List<V2TIMMessage> history() throws Exception {
        // The page that the plugin's last history request received, newest message first.
        return (List<V2TIMMessage>) field("historyMessages");
    }

    private static List<String> texts() throws Exception {
        // An image message adds null here, since it has no text.
        List<String> texts = new ArrayList<>();
        for (V2TIMMessage message : history()) {
            texts.add(message.getText());
        }
        return texts;
    }

    @Test
    public void initKeepsTheValuesOfTheNestedMessage() throws Exception {
        // init sends no reply, so the queue stays empty; its values come from the nested message
        // map.
        assertTrue(send("method", "init", "message", map("appId", "1400", "userSig", "sig", "userID", "doctor")).isEmpty());
        assertEquals("1400", field("appId"));
        assertEquals("sig", field("userSig"));
        assertEquals("doctor", field("userId"));
    }

    @Test
    public void sendMessageStandsInTheUsersHistory() throws Exception {
        login();
        send("method", "sendMessage", "userId", "patient1", "message", "hello");
        send("method", "getC2CHistoryMessage", "userID", "patient1");
        assertEquals(Arrays.asList("hello"), texts());
    }

    @Test
    public void historyPagesNewestFirstAndMoreContinuesWhereThePageEnded() throws Exception {
        login();
        // Conversations are kept by ID alone for the whole run, so a new patient starts with an
        // empty one.
        String patient = "patient" + System.nanoTime();
        List<String> older = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            send("method", "sendMessage", "userId", patient, "message", "m" + i);
            // Inserting at the front builds the expected newest-first order: after the loop it
            // reads m24, m23 … m0.
            older.add(0, "m" + i);
        }
        send("method", "getC2CHistoryMessage", "userID", patient);
        // The first page stops at 20 messages, m24 down to m5.
        assertEquals(older.subList(0, 20), texts());
        send("method", "getC2CHistoryMessageMore", "userID", patient);
        // The next page starts below the previous page's last message: m5 sits at index 5, so
        // indexes 4 to 0 give m4 down to m0.
        assertEquals(older.subList(20, 25), texts());
    }

    @Test
    public void historyReadsTheGroupWhenGroupIdIsGiven() throws Exception {
        login();
        String group = createGroup();
        send("method", "sendMessage", "userId", "patient2", "message", "to the patient");
        send("method", "sendMessage", "groupId", group, "message", "to the group");
        // When both IDs are given, the group's conversation is read and the patient's is ignored.
        send("method", "getC2CHistoryMessage", "groupID", group, "userID", "patient2");
        assertEquals(Arrays.asList("to the group"), texts());
    }

    @Test
    public void takeImgMessageStandsInTheGroupsHistory() throws Exception {
        login();
        String group = createGroup();
        send("method", "takeImgMessage", "groupId", group, "imagePath", "/sdcard/scan.png");
        send("method", "getC2CHistoryMessage", "groupID", group);
        assertEquals("/sdcard/scan.png", history().get(0).getImagePath());
    }

    @Test
    public void markGroupMessageAsReadMarksTheGroupElseTheUser() throws Exception {
        login();
        String group = createGroup();
        String patient = "patient" + System.nanoTime();
        send("method", "sendMessage", "groupId", group, "message", "a");
        send("method", "sendMessage", "userId", patient, "message", "b");
        // Both IDs again: the group is marked and the patient is not, as the next checks show.
        send("method", "markGroupMessageAsRead", "groupId", group, "userId", patient);
        send("method", "getC2CHistoryMessage", "groupID", group);
        assertTrue(history().get(0).isRead());
        send("method", "getC2CHistoryMessage", "userID", patient);
        assertFalse(history().get(0).isRead());
        send("method", "markGroupMessageAsRead", "userId", patient);
        send("method", "getC2CHistoryMessage", "userID", patient);
        assertTrue(history().get(0).isRead());
    }

    @Test
    public void getGroupListRepliesTheLoggedInUsersGroups() throws Exception {
        login();
        createGroup();
        // The second login switches the user; the first group has only the first user as a member,
        // so only the second group is listed.
        login();
        String group = createGroup();
        List<Map<String, Object>> groups = call("method", "getGroupList");
        // Each group becomes a map with just these three keys, spelled faceURL here but faceUrl in
        // member maps.
        assertEquals(Arrays.asList(map("groupID", group, "groupName", "Ward", "faceURL", "ward.png")), groups);
    }

    @Test
    public void getGroupMemberListLeavesOutTheUserAndNamesByRemarkNicknameCardThenId() throws Exception {
        String user = login();
        // createGroup adds the logged-in user at the front, since they are not in this list.
        String group = createGroup(
                new V2TIMGroupMemberFullInfo("a", "Nick A", "Card A", "Remark A", "a.png"),
                new V2TIMGroupMemberFullInfo("b", "Nick B", "Card B", null, null),
                new V2TIMGroupMemberFullInfo("c", null, "Card C", null, null),
                new V2TIMGroupMemberFullInfo("d", null, null, null, null),
                new V2TIMGroupMemberFullInfo("e", "Nick E", null, "", null));
        List<Map<String, Object>> members = call("method", "getGroupMemberList", "groupID", group);
        Map<String, Object> names = new HashMap<>();
        for (Map<String, Object> member : members) {
            names.put((String) member.get("userID"), member.get("nickName"));
        }
        assertFalse(names.containsKey(user));
        // The name shown is the remark when it is not null, else the nickname, else the card, else
        // the ID: b shows its nickname, c its card, d its ID, and e's empty remark wins over its
        // nickname.
        assertEquals(map("a", "Remark A", "b", "Nick B", "c", "Card C", "d", "d", "e", ""), names);
        // Once the user is dropped, a comes first, with its card kept separately under nameCard.
        assertEquals(map("userID", "a", "nickName", "Remark A", "faceUrl", "a.png", "nameCard", "Card A"), members.get(0));
    }

    @Test
    public void deleteConversationRemovesItAndAnswersTheErrorForAnUnknownOne() throws Exception {
        login();
        String patient = "patient" + System.nanoTime();
        send("method", "sendMessage", "userId", patient, "message", "bye");
        // A user's conversation carries the c2c_ prefix, and success comes back as the string 1.
        Map<String, Object> deleted = call("method", "deleteConversation", "conversationID", "c2c_" + patient);
        assertEquals(map("isSuccess", "1"), deleted);
        send("method", "getC2CHistoryMessage", "userID", patient);
        assertTrue(history().isEmpty());
        // The conversation is already gone, so this delete fails and the reply carries 0 and the
        // error's description.
        Map<String, Object> unknown = call("method", "deleteConversation", "conversationID", "c2c_" + patient);
        assertEquals("0", unknown.get("isSuccess"));
        assertNotNull(unknown.get("desc"));
    }
}
