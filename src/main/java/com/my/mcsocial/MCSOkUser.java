/*
 * Holds an Odnoklassniki user parsed from a users JSON object and picks one of four avatar URLs by
 * requested width.
 */
package com.my.mcsocial;

import org.json.JSONException;
import org.json.JSONObject;

class MCSOkUser extends MCSUser {
    private String avatar50x50;
    private String avatar128x128;
    private String avatar190x190;
    private String avatar640x480;

    public MCSOkUser() {
        super( MCSocial.ODNOKLASSNIKI );
    }

    /**
     * Only prefWidth counts: 100 gives the 128x128 URL and 200 gives the 640x480 one. A URL whose
     * key was absent in the JSON is null.
     */
    @Override
    public String getAvatarUrl(int prefWidth, int prefHeight) {
        if(prefWidth<=50)
           return avatar50x50;
        else
        if(prefWidth<=128)
            return avatar128x128;
        else
        if(prefWidth<=190)
            return avatar190x190;
        else
            return avatar640x480;
    }
    
    static MCSOkUser fromJsonObject(JSONObject json) throws JSONException {
        MCSOkUser user = new MCSOkUser();

        if( json.has("uid") ) {
            user.setId( json.getString( "uid" ) );
        }

        String fName = json.has("first_name") ? json.getString("first_name") : "";
        String lName = json.has("last_name") ? json.getString("last_name") : "";

        // The full name is taken from "name" as sent, not built from the parts, and no login is
        // set.
        String fullname = json.has("name") ? json.getString("name") : "";

        user.setName("", fullname, fName, lName, "");

        String dateStr = (json.has("birthday") ? json.getString("birthday") : "");
        if (dateStr != null && dateStr.length() > 0) {
            // The parts go to MCSDate in reverse text order, so "1990-05-17" gives MCSDate(17, 5,
            // 1990) and "05-17" gives MCSDate(17, 5). Any other part count sets no date, and a
            // non-numeric part throws NumberFormatException.
            String dateSplited[] = dateStr.split("-");
            if (dateSplited.length == 2) {
                user.setBirthDate(new MCSDate(Integer.parseInt(dateSplited[1]),
                        Integer.parseInt(dateSplited[0])));
            } else if (dateSplited.length == 3) {
                user.setBirthDate(new MCSDate(Integer.parseInt(dateSplited[2]),
                        Integer.parseInt(dateSplited[1]),
                        Integer.parseInt(dateSplited[0])));
            }
        }

        if (json.has("gender")) {
            // The gender string is stored exactly as the API sends it.
            user.setGender(json.getString("gender"));
        }

        if (json.has("pic50x50")) {
            user.avatar50x50 = json.getString("pic50x50");
        }

        if (json.has("pic128x128")) {
            user.avatar128x128 = json.getString("pic128x128");
        }

        if (json.has("pic190x190")) {
            user.avatar190x190 = json.getString("pic190x190");
        }

        if (json.has("pic640x480")) {
            user.avatar640x480 = json.getString("pic640x480");
        }

        if (json.has("location")) {
            JSONObject locationObject = json.getJSONObject("location");

            // Both country and city are required. A missing one throws JSONException and the whole
            // user fails to parse. With both present the result reads like "Russia, Moscow".
            String location = String.format("%s, %s", locationObject.getString("country"), locationObject.getString("city"));

            user.setLocation(location);
        }
        return user;
    }
}
