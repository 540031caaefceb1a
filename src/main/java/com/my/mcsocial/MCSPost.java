/*
 * Plain holder for a post. Callers fill the public fields, and only code in this package sets the
 * network id and post id that the getters return.
 */
package com.my.mcsocial;

import android.graphics.Bitmap;

public class MCSPost {
    public String message;
    public String name;
    public String link;
    public String description;
    public String caption;
    public Bitmap image;
    public String imageURL;
    private int mSocialId;
    private String mPostId;

    public int socialId() { return mSocialId; }
    void setSocialId( int socialId ) { mSocialId = socialId; }

    public String postId() { return mPostId; }
    void setId( String id ) { mPostId = id; }
}
