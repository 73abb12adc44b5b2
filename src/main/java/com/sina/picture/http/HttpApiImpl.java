/*
 * Concrete HttpApi over a given DefaultHttpClient. doHttpRequest hands each request straight to
 * the inherited executeHttpRequest, and the one-argument constructor leaves the client version
 * null.
 */
package com.sina.picture.http;

import com.sina.picture.domain.AutoType;
import com.sina.picture.error.AutoException;
import com.sina.picture.parser.Parser;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpApiImpl extends AbstractHttpApi {
	
	public HttpApiImpl(DefaultHttpClient httpClient, String clientVersion) {
		super(httpClient, clientVersion);
	}

	public HttpApiImpl(DefaultHttpClient httpClient) {
		super(httpClient, null);
	}

	@Override
	public AutoType doHttpRequest(HttpRequestBase request, Parser<? extends AutoType> parser) throws AutoException, IOException {
		return executeHttpRequest(request, parser);
	}

}
