package example.com.flutter_doctor;

import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * Starts the app (MainActivity under Robolectric) and talks to it as its Dart side would, printing
 * each reply. Run it with the README's start command.
 */
public class ChatChannelExample extends ChannelTestCase {

    private void print(String method, Object reply) {
        System.out.println(method + " -> " + reply);
    }

    @Test
    public void run() throws Exception {
        // The host's part: the doctor logs in to the IM service, which holds one group.
        String doctor = login();
        String group = createGroup(new V2TIMGroupMemberFullInfo("patient1", "Ann", "Bed 3", null, null));
        System.out.println("logged in as " + doctor + ", member of " + group);

        send("method", "sendMessage", "groupId", group, "message", "Good morning");
        print("getGroupList", call("method", "getGroupList"));
        print("getGroupMemberList", call("method", "getGroupMemberList", "groupID", group));
        print("saveFile", call("method", "saveFile", "fileName", "hello.txt",
                "fileData", "Hello".getBytes(StandardCharsets.UTF_8)));
        print("deleteConversation", call("method", "deleteConversation", "conversationID", "group_" + group));
        print("deleteConversation", call("method", "deleteConversation", "conversationID", "group_" + group));
    }
}
