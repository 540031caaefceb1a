/*
 * Adds four VK avatar URLs to MCSUser and builds instances from SDK VKUser objects. fromVkUser
 * copies the id, names, gender, birth date and photo URLs, and getAvatarUrl picks among the photos
 * by width.
 */
package com.my.mcsocial;

import com.vk.sdk.api.model.VKUser;

import org.json.JSONException;

class MCSVkUser extends MCSUser {

    private String mPhoto50;
    private String mPhoto100;
    private String mPhoto200;
    private String mPhotoMax;

    private MCSVkUser() {
        super(MCSocial.VKONTAKTE);
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        // Only width is compared and height is ignored: 80 gives photo_100, 150 gives photo_200
        // (or photo_max when that is empty), and 300 gives photo_max.
        if (width <= 50) {
            return mPhoto50;
        } else if (width <= 100) {
            return mPhoto100;
        } else if (width <= 200) {
            return mPhoto200 != null && mPhoto200.length() != 0 ? mPhoto200 : mPhotoMax;
        }
        return mPhotoMax;
    }

    static MCSVkUser fromVkUser(VKUser user) {
        MCSVkUser result = new MCSVkUser();
        result.setId(String.valueOf(user.id));

        String nick = "";
        try {
            // When nickname is missing, the stack trace is printed and the nick stays "".
            nick = user.fields.getString("nickname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String fullName = user.first_name + " " + user.last_name;
        result.setName(nick, fullName, user.first_name, user.last_name, "");

        // sex 1 maps to "female" and any other positive value to "male"; zero or below leaves the
        // gender as "".
        if (user.sex > 0) {
            result.setGender(user.sex == 1 ? "female" : "male");
        }

        if (user.bdate != null) {
            // bdate is split on dots, and the parts are passed in order to MCSDate: "12.5" yields
            // two and "12.5.1990" three. Any other count keeps the default date, and a non-numeric
            // part throws NumberFormatException.
            String[] dateComponents = user.bdate.split("\\.");
            if (dateComponents.length == 2) {
                result.setBirthDate(new MCSDate(
                        Integer.parseInt(dateComponents[0]), Integer.parseInt(dateComponents[1])));
            } else if (dateComponents.length == 3) {
                result.setBirthDate(new MCSDate(
                        Integer.parseInt(dateComponents[0]), Integer.parseInt(dateComponents[1]),
                        Integer.parseInt(dateComponents[2])));
            }
        }

        result.mPhoto50 = user.photo_50;
        result.mPhoto100 = user.photo_100;
        result.mPhoto200 = user.photo_200;
        result.mPhotoMax = user.photo_max;

        return result;
    }
}
