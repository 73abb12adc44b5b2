/*
 * Makes a Topic whose name is the required "txt" value; a missing key throws a JSONException.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Topic;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicParser extends AbstractParser<Topic> {

	@Override
	public Topic parse(JSONObject json) throws JSONException {
		String txt = json.getString("txt");
		Topic topic = new Topic();
		topic.setName(txt);
		return topic;
	}

}
