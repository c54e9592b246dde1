// Stand-in for the Tencent IM SDK's group member: any of the names may be null.
package com.tencent.imsdk.v2;

/**
 * Only ID, names and face URL; the SDK's member also has role, join time.
 */
public class V2TIMGroupMemberFullInfo {
    private final String userID;
    private final String nickName;
    private final String nameCard;
    private final String friendRemark;
    private final String faceUrl;

    public V2TIMGroupMemberFullInfo(String userID, String nickName, String nameCard, String friendRemark, String faceUrl) {
        this.userID = userID;
        this.nickName = nickName;
        this.nameCard = nameCard;
        this.friendRemark = friendRemark;
        this.faceUrl = faceUrl;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getNameCard() {
        return nameCard;
    }

    public String getFriendRemark() {
        return friendRemark;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
