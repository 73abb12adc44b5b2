/*
 * Turns a JSON response string into an AutoType with the given parser, and rethrows JSON syntax
 * errors as AutoException.
 */
package com.sina.picture.util;

import com.sina.picture.domain.AutoType;
import com.sina.picture.error.AutoException;
import com.sina.picture.http.AbstractHttpApi;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.Parser;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/** DEBUG mode */
	protected static final boolean DEBUG = false;

	/**
	 * Used to write out debug messages.
	 */
	protected static final Logger LOG = Logger.getLogger(AbstractHttpApi.class
			.getSimpleName());

	/**
	 * 解析返回的json数据,构建对应的对象
	 * 
	 * @param parser
	 * @param str
	 * @return
	 * @throws IOException
	 * @throws AutoException
	 */
	public static AutoType consume(final Parser<? extends AutoType> parser,
			String str) throws AutoException, IOException {

		try {
			AutoType model = null;
			// Array parsing needs both a GroupParser and a string whose first character is "[".
			// Leading whitespace, or any other parser, sends the text down the object path.
			if (parser instanceof GroupParser && str.startsWith("[")) {
				final JSONArray jarr = new JSONArray(str);
				model = ((GroupParser) parser).parse(jarr);
			} else {
				final JSONObject jobj = new JSONObject(str);
				model = parser.parse(jobj);
			}

			return model;
		} catch (final JSONException e) {
			throw new AutoException("Error parsing JSON response: "
					+ e.getMessage());
		}
	}
}
