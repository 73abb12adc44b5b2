/*
 * Base class for the parsers: both parse forms return null unless a subclass overrides them, so an
 * unsupported form yields no item rather than an error.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.AutoType;
import com.sina.picture.domain.Group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<T extends AutoType> implements Parser<T> {

	@Override
	public T parse(JSONObject json) throws JSONException {
		return null;
	}
	@Override
	public Group<T> parse(JSONArray array) throws JSONException {
		return null;
	}
	
}
