package com.sina.picture.http;

import com.sina.picture.domain.AutoType;
import com.sina.picture.error.AutoException;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.Parser;
import com.sina.picture.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 请求的公共部分: building requests, running them and handing the body to a parser.
 */
public abstract class AbstractHttpApi implements HttpApi {

	/**
	 * The code names no upload address; this one lies beside the other requests under the photo
	 * interface.
	 */
	private static final String UPLOAD_URL = "http://photo.carpics.example/interface/iphone/iphoto/upload.php";

	/**
	 * Form field that carries the picture file in an upload.
	 */
	private static final String UPLOAD_FILE_FIELD = "pic";

	private static final int TIMEOUT = 30 * 1000;

	private final DefaultHttpClient mHttpClient;

	/**
	 * clientVersion, when given, is sent as the User-Agent.
	 */
	public AbstractHttpApi(DefaultHttpClient httpClient, String clientVersion) {
		mHttpClient = httpClient;
		HttpProtocolParams.setUserAgent(mHttpClient.getParams(), clientVersion);
	}

	/**
	 * A client that several tasks can use at once. Routes come from the JVM's ProxySelector, so
	 * the standard http.proxyHost/http.proxyPort properties send every request to that proxy
	 * (hosts in http.nonProxyHosts, by default localhost and 127.*, go direct).
	 */
	public static final DefaultHttpClient createHttpClient() {
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		ConnManagerParams.setTimeout(httpParams, TIMEOUT);

		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(supportedSchemes,
				ProxySelector.getDefault()));
		return httpClient;
	}

	/**
	 * The parameters go into the query string, UTF-8 encoded; without parameters the url is used
	 * as it is.
	 */
	public HttpGet createHttpGet(String url, NameValuePair... params) {
		String query = URLEncodedUtils.format(Arrays.asList(params), HTTP.UTF_8);
		if (query.length() == 0) {
			return new HttpGet(url);
		}
		return new HttpGet(url + "?" + query);
	}

	/**
	 * The parameters go into a UTF-8 form body.
	 */
	public HttpPost createHttpPost(String url, NameValuePair... params) {
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		return httpPost;
	}

	/**
	 * Status SC_OK: the body is decoded in the parser's charset (a GroupParser's ENCODE, for any
	 * other parser UTF-8), whatever the response headers say, and parsed through JsonUtil. Any
	 * other status: AutoException with the status line.
	 */
	public AutoType executeHttpRequest(HttpRequestBase httpRequest, Parser<? extends AutoType> parser)
			throws AutoException, IOException {
		HttpResponse response = mHttpClient.execute(httpRequest);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			// Gives the pooled connection back without reading the body.
			httpRequest.abort();
			throw new AutoException("Error connecting to server: " + response.getStatusLine());
		}
		String charset = "UTF-8";
		if (parser instanceof GroupParser) {
			charset = ((GroupParser) parser).ENCODE;
		}
		String content = new String(EntityUtils.toByteArray(response.getEntity()), charset);
		return JsonUtil.consume(parser, content);
	}

	/**
	 * 上传图片: a multipart POST to UPLOAD_URL with each parameter as a text field and the file at
	 * imgPath, as a JPEG, in the field "pic".
	 */
	public AutoType upload(Map<String, String> params, String imgPath, Parser<? extends AutoType> parser)
			throws Exception {
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> param : params.entrySet()) {
			entity.addPart(param.getKey(), new StringBody(param.getValue()));
		}
		entity.addPart(UPLOAD_FILE_FIELD, new FileBody(new File(imgPath), "image/jpeg"));
		HttpPost httpPost = new HttpPost(UPLOAD_URL);
		httpPost.setEntity(entity);
		return executeHttpRequest(httpPost, parser);
	}
}
