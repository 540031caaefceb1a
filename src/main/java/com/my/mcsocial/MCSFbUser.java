/*
 * Builds Facebook users for the shared MCSUser model from either a Graph SDK GraphUser or a plain
 * JSONObject, and gives a profile picture URL. Both factories fill the same fields in the same
 * order: id, the five name parts, birth date, location and gender.
 */
package com.my.mcsocial;

import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

//Объект с информацией о пользователе Facebook
class MCSFbUser extends MCSUser {
	public MCSFbUser() {
		super(MCSocial.FACEBOOK);
	}
	
	/**
	 * Asks the Facebook SDK for the picture URL of this user's id at the requested size. If the
	 * URI cannot be built, the failure is logged and an empty string is returned instead of an
	 * exception.
	 */
	@Override
	public String getAvatarUrl(int width, int height) {
		String url = "";
		try {
			url = ImageRequest.getProfilePictureUrl(userId(), width, height).toString();
		}
		catch (URISyntaxException exc) {
			MCSLog.i("Fail to create avatar url for Facebook", exc);
		}
		
		return url;
	}
	
	//Десериализация пользователя из GraphUser
	static MCSFbUser fromGraphUser(GraphUser user) {
		MCSFbUser result = new MCSFbUser();
		result.setId(user.getId());

		result.setName(user.getUsername(),
				user.getName(),
				user.getFirstName(),
				user.getLastName(),
				user.getMiddleName());
		
		String birthday = user.getBirthday();
		// The birthday is split on slashes and its first two parts are passed to MCSDate in
		// swapped order. For example, "03/15/1990" becomes MCSDate(15, 3, 1990) and "03/15"
		// becomes MCSDate(15, 3). Any other part count leaves the birth date unset, and a
		// non-numeric part throws NumberFormatException.
		if (birthday != null && birthday.length() > 0) {
			String[] dateComponents = birthday.split("/");
			if (dateComponents.length == 2) {
				result.setBirthDate(new MCSDate(Integer.parseInt(dateComponents[1]),
						Integer.parseInt(dateComponents[0])));
			}
			else if (dateComponents.length == 3) {
				result.setBirthDate(new MCSDate(Integer.parseInt(dateComponents[1]),
						Integer.parseInt(dateComponents[0]),
						Integer.parseInt(dateComponents[2])));
			} 
		}
		
		GraphLocation location = user.getLocation();
		// Location is set only when the user has one, and a location with no name property becomes
		// an empty string. Gender falls back to unknown when the property is absent.
		if (location != null) {
			Object locProp = location.getProperty("name");
			result.setLocation(locProp != null ? locProp.toString() : "");
		}
		Object genderProp = user.getProperty("gender");
		result.setGender(genderProp != null ? genderProp.toString() : "unknown");

		return result;
	}

	//Десериализация пользователя из JSONObject
	static MCSFbUser fromJSON(JSONObject json) throws JSONException {
		MCSFbUser result = new MCSFbUser();
		if (json.has("uid"))
			result.setId(json.getString("uid"));

		// Each absent key becomes an empty string. The birthday below uses the same slash format
		// and argument swap as fromGraphUser.
		String username = json.has("username") ? json.getString("username") : "";
		String firstName = json.has("first_name") ? json.getString("first_name") : "";
		String lastName = json.has("last_name") ? json.getString("last_name") : "";
		String middleName = json.has("middle_name") ? json.getString("middle_name") : "";
		String fullName = json.has("name") ? json.getString("name") : "";
		
		result.setName(username, fullName, firstName, lastName, middleName);
		
		String birthday = json.has("birthday_date") ? json.getString("birthday_date") : "";
		if (birthday != null && birthday.length() > 0) {
			String[] dateComponents = birthday.split("/");
			if (dateComponents.length == 2) {
				result.setBirthDate(new MCSDate(Integer.parseInt(dateComponents[1]),
						Integer.parseInt(dateComponents[0])));
			}
			else if (dateComponents.length == 3) {
				result.setBirthDate(new MCSDate(Integer.parseInt(dateComponents[1]),
						Integer.parseInt(dateComponents[0]),
						Integer.parseInt(dateComponents[2])));
			} 
		}

		String location = json.has("current_location") ? json.getString("current_location") : "";
		if (location != null)
			result.setLocation(location);
		
		String gender = json.has("sex") ? json.getString("sex") : "";
		result.setGender(gender != null ? gender : "unknown");
		
		return result;
	}
}
