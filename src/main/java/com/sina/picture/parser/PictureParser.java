/*
 * Builds a Picture from a JSON object in which every key is optional. Missing keys leave their
 * fields unset, and a Picture is always returned.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Picture;
import com.sina.picture.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureParser extends AbstractParser<Picture> {

	@Override
	public Picture parse(JSONObject json) throws JSONException {
		Picture picture = new Picture();
		if (json.has("HDid")) {
			picture.setGroupId(json.getString("HDid"));
		}
		if (json.has("name")) {
			picture.setName(json.getString("name"));
		}
		if (json.has("photoid")) {
			picture.setPhotoId(json.getString("photoid"));
		}
		if (json.has("img")) {
			picture.setImg(json.getString("img"));
		}
		if (json.has("img_small")) {
			// "img_small" fills the field set by setImg140, separate from the main image.
			picture.setImg140(json.getString("img_small"));
		}
		if (json.has("type")) {
			// The type arrives as a string and is converted with StringUtil.parseInt.
			picture.setType(StringUtil.parseInt(json.getString("type")));
		}
		if (json.has("local")) {
			picture.setLoc(json.getString("local"));
		}
		if (json.has("gps")) {
			picture.setGps(json.getString("gps"));
		}
		
		// "script" wins over "title"; "title" is used only when "script" is absent.
		if (json.has("script")) {
			picture.setDesc(json.getString("script"));
		}else if(json.has("title")){
			picture.setDesc(json.getString("title"));
		}
		return picture;
	}

}
