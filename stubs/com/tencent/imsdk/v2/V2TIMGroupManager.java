// Stand-in for the Tencent IM SDK's group manager: groups and their members, kept in memory.
// createGroup is how groups get here; only the example and the tests call it.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V2TIMGroupManager {
    private final Map<String, V2TIMGroupInfo> groups = new LinkedHashMap<>();
    private final Map<String, List<V2TIMGroupMemberFullInfo>> members = new HashMap<>();

    V2TIMGroupManager() {
    }

    /** The logged-in user creates the group and is one of its members, with the ones given. */
    public synchronized void createGroup(V2TIMGroupInfo info, List<V2TIMGroupMemberFullInfo> memberList, V2TIMValueCallback<String> callback) {
        if (V2TIMManager.refuse(callback, null)) {
            return;
        }
        List<V2TIMGroupMemberFullInfo> list = new ArrayList<>(memberList);
        String owner = V2TIMManager.getInstance().getLoginUser();
        if (list.stream().noneMatch(member -> owner.equals(member.getUserID()))) {
            list.add(0, new V2TIMGroupMemberFullInfo(owner, null, null, null, null));
        }
        groups.put(info.getGroupID(), info);
        members.put(info.getGroupID(), list);
        callback.onSuccess(info.getGroupID());
    }

    /** The groups that the logged-in user is a member of. */
    public synchronized void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        if (V2TIMManager.refuse(callback, null)) {
            return;
        }
        String user = V2TIMManager.getInstance().getLoginUser();
        List<V2TIMGroupInfo> joined = new ArrayList<>();
        for (V2TIMGroupInfo group : groups.values()) {
            if (members.get(group.getGroupID()).stream().anyMatch(member -> user.equals(member.getUserID()))) {
                joined.add(group);
            }
        }
        callback.onSuccess(joined);
    }

    /** Up to count members, from the one at nextSeq. */
    public synchronized void getGroupMemberList(String groupID, int count, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        if (V2TIMManager.refuse(callback, groupID)) {
            return;
        }
        List<V2TIMGroupMemberFullInfo> list = members.get(groupID);
        int from = (int) Math.min(nextSeq, list.size());
        callback.onSuccess(new V2TIMGroupMemberInfoResult(new ArrayList<>(list.subList(from, Math.min(from + count, list.size())))));
    }

    synchronized boolean exists(String groupID) {
        return groups.containsKey(groupID);
    }
}
