/*
 * Returns a User with the given uid only when "login_result" is "suc"; any other value gives null.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends AbstractParser<User> {

	@Override
	public User parse(JSONObject json) throws JSONException {
		User user = null;
		String status = json.getString("login_result");
		if (status != null) {
			if(status.equals("suc")){
				// "uid" is required only on success; if it is missing, getString throws a
				// JSONException.
				String uid = json.getString("uid");
				user = new User(uid);
			}
		}
		return user;
	}

}
