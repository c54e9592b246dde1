// Stand-in for the Tencent IM SDK's entry point: an in-memory IM service in this one process, seen
// by the user who logs in here. Login checks no signature: the cloud service that would is not here.
package com.tencent.imsdk.v2;

public class V2TIMManager {
    static final int ERR_NOT_LOGGED_IN = 1;
    static final int ERR_NOT_FOUND = 2;

    private static final V2TIMManager instance = new V2TIMManager();
    private static final V2TIMMessageManager messageManager = new V2TIMMessageManager();
    private static final V2TIMGroupManager groupManager = new V2TIMGroupManager();
    private static final V2TIMConversationManager conversationManager = new V2TIMConversationManager();

    private volatile String loginUser;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return messageManager;
    }

    public static V2TIMGroupManager getGroupManager() {
        return groupManager;
    }

    public static V2TIMConversationManager getConversationManager() {
        return conversationManager;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        loginUser = userID;
        callback.onSuccess();
    }

    public String getLoginUser() {
        return loginUser;
    }

    /**
     * Answers the callback (a V2TIMCallback or a V2TIMValueCallback, or null) with an error and
     * returns true when nobody is logged in, or when groupID is given and no such group exists.
     */
    static boolean refuse(Object callback, String groupID) {
        int code = instance.loginUser == null ? ERR_NOT_LOGGED_IN
                : groupID != null && !groupManager.exists(groupID) ? ERR_NOT_FOUND : 0;
        if (code != 0) {
            error(callback, code, code == ERR_NOT_LOGGED_IN ? "not logged in" : "group not found: " + groupID);
        }
        return code != 0;
    }

    static void error(Object callback, int code, String desc) {
        if (callback instanceof V2TIMCallback) {
            ((V2TIMCallback) callback).onError(code, desc);
        } else if (callback instanceof V2TIMValueCallback) {
            ((V2TIMValueCallback<?>) callback).onError(code, desc);
        }
    }
}
