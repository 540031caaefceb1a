package com.my.mcsocial;

import twitter4j.User;

/**
 * Twitter user; 2 is the social id passed to MCSUser.
 */
class MCSTwitterUser extends MCSUser {
    private String mMini;
    private String mNormal;
    private String mBigger;
    private String mLarge;
    private String mOriginal;

    MCSTwitterUser() {
        super(MCSocial.TWITTER);
    }

    /**
     * The smallest picture not smaller than the smaller side asked for: 24, 48, 73, 400 px, then
     * the original.
     */
    @Override
    public String getAvatarUrl(int prefWidth, int prefHeight) {
        int size = Math.min(prefWidth, prefHeight);
        if (size <= 24) {
            return mMini;
        } else if (size <= 48) {
            return mNormal;
        } else if (size <= 73) {
            return mBigger;
        } else if (size <= 400) {
            return mLarge;
        }
        return mOriginal;
    }

    static MCSTwitterUser fromTwitterUser(User user) {
        MCSTwitterUser res = new MCSTwitterUser();
        res.setId(String.valueOf(user.getId()));
        // Twitter keeps one display name: the first word is taken as the first name, the rest as
        // the last name.
        String name = user.getName() == null ? "" : user.getName().trim();
        int space = name.indexOf(' ');
        res.setName(user.getScreenName(), name, space < 0 ? name : name.substring(0, space),
                space < 0 ? "" : name.substring(space + 1).trim(), "");
        if (user.getLocation() != null) {
            res.setLocation(user.getLocation());
        }
        res.mMini = user.getMiniProfileImageURLHttps();
        res.mNormal = user.getProfileImageURLHttps();
        res.mBigger = user.getBiggerProfileImageURLHttps();
        res.mLarge = user.get400x400ProfileImageURLHttps();
        res.mOriginal = user.getOriginalProfileImageURLHttps();
        return res;
    }
}
