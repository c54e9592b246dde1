// Stand-in for the Tencent IM SDK's message manager: the messages sent by the logged-in user, kept
// per conversation ("c2c_<userID>" or "group_<groupID>") in the order they were sent.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMMessageManager {
    private final Map<String, List<V2TIMMessage>> conversations = new HashMap<>();

    V2TIMMessageManager() {
    }

    public V2TIMMessage createTextMessage(String text) {
        return new V2TIMMessage(text, null);
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        return new V2TIMMessage(null, imagePath);
    }

    /** Sends to the group when groupID is given, else to the user receiver. */
    public synchronized void sendMessage(V2TIMMessage message, String receiver, String groupID, int priority,
                                         boolean onlineUserOnly, Object offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        // Unlike the SDK's sendMessage, which returns the new message's ID, this one returns
        // nothing. It ignores priority, onlineUserOnly and offlinePushInfo, and it stores the
        // message at once without any network step.
        if (V2TIMManager.refuse(callback, groupID)) {
            return;
        }
        conversations.computeIfAbsent(conversationID(receiver, groupID), id -> new ArrayList<>()).add(message);
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        getHistory(userID, null, count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        getHistory(null, groupID, count, lastMsg, callback);
    }

    /** Newest first, at most count messages older than lastMsg (from the newest when it is null). */
    private synchronized void getHistory(String userID, String groupID, int count, V2TIMMessage lastMsg,
                                         V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (V2TIMManager.refuse(callback, groupID)) {
            return;
        }
        List<V2TIMMessage> messages = conversations.getOrDefault(conversationID(userID, groupID), new ArrayList<>());
        List<V2TIMMessage> page = new ArrayList<>();
        for (int i = (lastMsg == null ? messages.size() : messages.indexOf(lastMsg)) - 1; i >= 0 && page.size() < count; i--) {
            page.add(messages.get(i));
        }
        callback.onSuccess(page);
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        markAsRead(userID, null, callback);
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        markAsRead(null, groupID, callback);
    }

    private synchronized void markAsRead(String userID, String groupID, V2TIMCallback callback) {
        if (V2TIMManager.refuse(callback, groupID)) {
            return;
        }
        for (V2TIMMessage message : conversations.getOrDefault(conversationID(userID, groupID), new ArrayList<>())) {
            message.read = true;
        }
        callback.onSuccess();
    }

    synchronized boolean remove(String conversationID) {
        return conversations.remove(conversationID) != null;
    }

    private static String conversationID(String userID, String groupID) {
        return groupID != null ? "group_" + groupID : "c2c_" + userID;
    }
}
