/*
 * Builds a user of the MAILRU network from a JSON object and picks one of its three avatar URLs by
 * requested size. fromJSON is the only path that fills the avatar fields, so an instance made with
 * the bare constructor returns null from getAvatarUrl.
 */
package com.my.mcsocial;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMailRuUser extends MCSUser
{
   private String mAvatarSmall;
   private String mAvatar;
   private String mAvatarBig;
   
   public MCSMailRuUser() {
      super( MCSocial.MAILRU );
   }
   
   /**
    * The smaller side decides. 100x40 gives 40, which is below 45, so the small picture. 400x350
    * gives 350, which is above 300, so the big one. Anything from 45 to 300 inclusive gets the
    * middle one.
    */
   @Override public String getAvatarUrl( int prefWidth, int prefHeight ) {
      int size = Math.min(prefWidth,prefHeight);
      if( size < 45 ) {
         return mAvatarSmall;
      } else if( size > 300 ) {
         return mAvatarBig;
      } else {
         return mAvatar;
      }
   }

   static MCSMailRuUser fromJSON( JSONObject user ) throws JSONException
   {
      MCSMailRuUser res = new MCSMailRuUser();
      
      if( user.has("uid") ) res.setId( user.getString("uid") );
      
      String fname = (user.has("first_name") ? user.getString("first_name") : "");
      String lname = (user.has("last_name") ? user.getString("last_name") : "");
      // The full name is always joined with one space, so with both parts missing it is a single
      // space.
      String fullname = fname + " " + lname;
      String login = (user.has("nick") ? user.getString("nick") : "");
      res.setName(login, fullname, fname, lname, "");
      
      int sex = (user.has("sex") ? user.getInt("sex") : -1);
      // Code 0 maps to male and 1 to female. Any other value, including the -1 used when the key
      // is missing, leaves gender unset.
      switch( sex ) {
         case 0:
            res.setGender("male");
            break;
            
         case 1:
            res.setGender("female");
            break;
            
         default:
            // Do not set sex data
            break;
      }
   
      String dateStr = (user.has("birthday") ? user.getString("birthday") : "");
      if( dateStr.length() > 0 ) {
         // The parts go to MCSDate in text order, so "12.05" gives MCSDate(12, 5), and any other
         // part count sets no date. A non-numeric part throws NumberFormatException out of
         // fromJSON.
         String dateSplited[] = dateStr.split("\\.");
         if( dateSplited.length == 2 ) {
            res.setBirthDate( new MCSDate( Integer.parseInt(dateSplited[0]),
                                           Integer.parseInt(dateSplited[1])) );
         } else if( dateSplited.length == 3 ) {
            res.setBirthDate( new MCSDate( Integer.parseInt(dateSplited[0]),
                                           Integer.parseInt(dateSplited[1]),
                                           Integer.parseInt(dateSplited[2])) );
         }
      }
      
      if( user.has("location") ) {
         JSONObject locationJSON = user.getJSONObject("location");
         String countryStr = (locationJSON.has("country") ? locationJSON.getJSONObject("country").getString("name") : "");
         String regionStr = (locationJSON.has("region") ? locationJSON.getJSONObject("region").getString("name") : "");
         String cityStr= (locationJSON.has("city") ? locationJSON.getJSONObject("city").getString("name") : "");
   
         // Country, region and city names are joined with ", ", skipping an empty region or city.
         // For example, a country and city with no region give "Russia, Moscow".
         String location = countryStr;
         if( regionStr.length() > 0 ) {
            location = location + ", " + regionStr;
         }
         if( cityStr.length() > 0 ) {
            location = location + ", " + cityStr;
         }
         res.setLocation( location );
      }
      
      // A missing picture key becomes an empty string rather than null, so getAvatarUrl then
      // returns "".
      res.mAvatarSmall = (user.has("pic_small") ? user.getString("pic_small") : "");
      res.mAvatar = (user.has("pic") ? user.getString("pic") : "");
      res.mAvatarBig = (user.has("pic_big") ? user.getString("pic_big") : "");
      
      return res;
   }
   
}
