/*
 * Builds a Version from an update code, a download url and a text, each optional.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Version;
import com.sina.picture.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser extends AbstractParser<Version> {

	@Override
	public Version parse(JSONObject json) throws JSONException {
		Version ver = new Version();
		boolean update = false;
		if (json.has("update")) {
			  // Any non-zero code means an update is available. An absent "update" key leaves the
			  // flag false.
			  int code = StringUtil.parseInt(json.getString("update"));
			  if(code != 0){
				  update = true;
			  }
		}
		if (json.has("url")) {
			ver.setUrl(json.getString("url"));
		}
		if (json.has("txt")) {
			ver.setTxt(json.getString("txt"));
		}
		// The flag is set on every call, so it is false rather than unset when "update" is absent.
		ver.setUpdate(update);
		return ver;
	}

}
