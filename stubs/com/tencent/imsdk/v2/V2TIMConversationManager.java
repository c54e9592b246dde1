// Stand-in for the Tencent IM SDK's conversation manager.
package com.tencent.imsdk.v2;

public class V2TIMConversationManager {

    V2TIMConversationManager() {
    }

    /** Removes the conversation "c2c_<userID>" or "group_<groupID>" with its messages. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        if (V2TIMManager.refuse(callback, null)) {
            return;
        }
        if (V2TIMManager.getMessageManager().remove(conversationID)) {
            callback.onSuccess();
        } else {
            callback.onError(V2TIMManager.ERR_NOT_FOUND, "conversation not found: " + conversationID);
        }
    }
}
