package com.my.mcsocial;

import java.util.List;

/**
 * Callers fill the public fields and the ids to invite; the network sets the invited ids, the
 * invite id and the social id.
 */
public class MCSInvite {
    public String message;
    public String data;
    public boolean frictionless;
    private List<String> mUserIdsToInvite;
    private List<String> mInvitedUserIds;
    private String mInviteId;
    private int mSocialId;

    public List<String> userIdsToInvite() { return mUserIdsToInvite; }
    public void setUserIdsToInvite(List<String> ids) { mUserIdsToInvite = ids; }

    public List<String> invitedUserIds() { return mInvitedUserIds; }
    void setInvitedUserIds(List<String> ids) { mInvitedUserIds = ids; }

    public String inviteId() { return mInviteId; }
    void setInviteId(String id) { mInviteId = id; }

    public int socialId() { return mSocialId; }
    void setSocialId(int socialId) { mSocialId = socialId; }
}
