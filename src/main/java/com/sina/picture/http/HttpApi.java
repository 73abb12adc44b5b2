/*
 * Contract for building GET and POST requests from name-value pairs, running a request through a
 * Parser into an AutoType, and uploading an image file with string parameters.
 */
package com.sina.picture.http;

import com.sina.picture.domain.AutoType;
import com.sina.picture.error.AutoException;
import com.sina.picture.parser.Parser;

import java.io.IOException;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpApi {
	
	HttpGet createHttpGet(String url, NameValuePair... params);
	HttpPost createHttpPost(String url, NameValuePair... params);
	/**
	 * Callers cast the result to whatever type the given parser produces.
	 */
	AutoType doHttpRequest(HttpRequestBase request, Parser<? extends AutoType> parser) throws AutoException, IOException;
	AutoType upload(Map<String, String> params, String imgPath, Parser<? extends AutoType> parser) throws Exception;
}
