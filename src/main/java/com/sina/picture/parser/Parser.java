/*
 * Contract for every parser: an array becomes a Group of items, an object becomes a single item.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.AutoType;
import com.sina.picture.domain.Group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Parser<T extends AutoType> {
	public Group<T> parse(JSONArray jsonArray) throws JSONException;
	public T parse(JSONObject json) throws JSONException;
}
