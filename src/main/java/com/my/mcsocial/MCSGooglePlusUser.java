/*
 * Builds a Google+ MCSUser from a Play services Person. fromPerson copies the id, names, gender,
 * location, birth date and image URL. getAvatarUrl later rewrites the size parameter of that URL
 * for each request.
 */
package com.my.mcsocial;

import com.google.android.gms.plus.model.people.Person;

/** A Google+ user made from a Person. */
class MCSGooglePlusUser extends MCSUser {

    /**
     * Stays empty when the Person has no image URL, and then getAvatarUrl returns an empty string.
     */
    private String mImageUrl = "";

    private MCSGooglePlusUser() {
        super(MCSocial.GOOGLE_PLUS);
    }

    /** Google+ serves any avatar size: the URL's "sz" parameter is set to the larger side. */
    @Override
    public String getAvatarUrl(int width, int height) {
        // Strips a trailing ?sz=N or &sz=N. For example, ".../p.jpg?sz=50" asked at 200x120
        // becomes ".../p.jpg" and then ".../p.jpg?sz=200".
        String base = mImageUrl.replaceFirst("[?&]sz=\\d+$", "");
        return base.length() == 0 ? "" : base + (base.contains("?") ? "&" : "?") + "sz=" + Math.max(width, height);
    }

    static MCSGooglePlusUser fromPerson(Person person) {
        MCSGooglePlusUser user = new MCSGooglePlusUser();
        user.setId(person.getId());
        Person.Name name = person.getName();
        // A missing Name object gives empty given, family and middle names instead of a null
        // dereference.
        user.setName(person.getNickname(), person.getDisplayName(),
            name != null ? name.getGivenName() : "", name != null ? name.getFamilyName() : "",
            name != null ? name.getMiddleName() : "");
        if (person.getGender() == Person.Gender.MALE) {
            user.setGender("male");
        } else if (person.getGender() == Person.Gender.FEMALE) {
            user.setGender("female");
        }
        if (person.getCurrentLocation() != null) {
            user.setLocation(person.getCurrentLocation());
        }
        // Birthdays come as YYYY-MM-DD, or MM-DD when the year is hidden.
        if (person.getBirthday() != null) {
            String[] parts = person.getBirthday().split("-");
            if (parts.length == 3) {
                // The YYYY-MM-DD parts are passed last to first, so "1990-07-15" gives 15, 7,
                // 1990; the MM-DD case passes day then month.
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0])));
            } else if (parts.length == 2) {
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[1]), Integer.parseInt(parts[0])));
            }
        }
        if (person.getImage() != null && person.getImage().getUrl() != null) {
            user.mImageUrl = person.getImage().getUrl();
        }
        return user;
    }
}
