/*
 * Client for the car-picture web service. Each public method builds name-value parameters, makes a
 * GET request through HttpApi (login uses POST) and runs it with a Parser that yields a Picture,
 * ChildBrand, Brand, Topic, User, Msg or Version result, cast from AutoType. Several list requests
 * also give the parser a file name, built from a request key's hashCode plus .json, together with
 * true; paged requests do this only for page 1. Login is the one method that writes shared state,
 * Auto.user, and the own-photos request depends on it.
 */
package com.sina.picture.http;

import com.sina.picture.AutoApplication;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.BrandCategory;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Msg;
import com.sina.picture.domain.Picture;
import com.sina.picture.domain.Topic;
import com.sina.picture.domain.User;
import com.sina.picture.domain.Version;
import com.sina.picture.error.AutoException;
import com.sina.picture.parser.Brand2Parser;
import com.sina.picture.parser.BrandParser;
import com.sina.picture.parser.ChildBrand30ImgParser;
import com.sina.picture.parser.ChildBrandParser;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.MsgParser;
import com.sina.picture.parser.PictureParser;
import com.sina.picture.parser.TopicParser;
import com.sina.picture.parser.UserParser;
import com.sina.picture.parser.VersionParser;
import com.sina.picture.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @Description: 请求接口实现类
 */
public class AutoHttpApi {
	
	/**
	 * Request names are appended straight onto this base, which already ends in a slash.
	 */
	final String BASE_URL = "http://photo.carpics.example/interface/iphone/iphoto/";
	final String REQ_FOCUS = "index_focus_3_img.php";
	final String REQ_VIEWPIC = "comm.php";
	
	/**
	 * Kept only so the constructor can give the same client to HttpApiImpl; every request goes
	 * through mHttpApi.
	 */
	private final DefaultHttpClient mHttpClient;
	
	private HttpApi mHttpApi;
	
	public AutoHttpApi() {
		// The client has to exist before HttpApiImpl is built, because HttpApiImpl takes it as an
		// argument.
		mHttpClient = AbstractHttpApi.createHttpClient();
		mHttpApi = new HttpApiImpl(mHttpClient);
	}
	
	/**
	 * 获得首页焦点图片列表
	 */
	public Group<Picture> getFirstPage() throws AutoException, IOException {
		final String url = BASE_URL + REQ_FOCUS;
		HttpGet request = mHttpApi.createHttpGet(url);
		// There are no query parameters, and the file name is always REQ_FOCUS.hashCode() plus
		// .json.
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser(), REQ_FOCUS.hashCode() + ".json", true));
	}
	
	/**
	 * 获得列表
	 */
	public Group<Picture> getViewPicList(int type, int page, int pageSize) throws AutoException, IOException {
		final String url = BASE_URL + REQ_VIEWPIC;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Numbers become strings by concatenation with an empty string; limit carries the page
		// size.
		params.add(new BasicNameValuePair("type", type + ""));
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		// Only page 1 passes a file name, keyed on both the request and the type. For example,
		// type 3 uses the hashCode of comm.php_3, so each type gets its own name, and later pages
		// are parsed without one.
		if(page == 1) {
			return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
					new PictureParser(), (REQ_VIEWPIC + "_" + type).hashCode() + ".json", true));
		} else {
			return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
					new PictureParser()));
		}
	}
	
	/**
	 * 按类型获得焦点图片列表
	 */
	public Group<Picture> getFocusImage(int type) throws AutoException, IOException {
		final String REQ_NAME = "index_focus_type.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type + ""));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		// Keyed by request name and type, like page 1 of getViewPicList, but this request is not
		// paged.
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser(), (REQ_NAME + "_" + type).hashCode() + ".json", true));
	}
	
	/**
	 * Pictures for an HDid, paged. No file name is passed, so page 1 is handled like any other
	 * page.
	 */
	public Group<Picture> getPhotoList(String id, int page, int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "get_photo_by_HDid.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("HDid", id));
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser()));
	}
	
	
	/**
	 * Same pattern keyed by did. Here type arrives as a string and is sent exactly as given.
	 */
	public Group<Picture> getCarPhotoList(String id, String type, int page, int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "get_photo_by_id.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("did", id));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser()));
	}
	
	/**
	 * 获取发现车图列表
	 */
	public Group<Picture> getPhotoListByTime(final int page, final int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "user_photo_list.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// This endpoint takes the page number as p rather than page.
		params.add(new BasicNameValuePair("p", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		params.add(new BasicNameValuePair("type", "hot"));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		// As in getViewPicList, only page 1 passes a file name. Here it comes from the request
		// name alone, since type is fixed to hot.
		if(page == 1) {
			return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
					new PictureParser(), REQ_NAME.hashCode() + ".json", true));
		} else {
			return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
					new PictureParser()));
		}
	}
	
	/**
	 * 获取用户自己上传的图片列表
	 */
	public Group<Picture> getPhotoListByMine(final int page, final int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "user_photo_list_by_user.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("p", page + ""));
		// If no login has succeeded, Auto.user is null and this line throws NullPointerException.
		params.add(new BasicNameValuePair("uid", Auto.user.getId()));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		params.add(new BasicNameValuePair("type", "userPhoto"));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser()));
	}
	
	/**
	 * 获得话题下对应的图片列表
	 */
	public Group<Picture> getPhotoListByTopic(String keyword, final int page, final int pageSize) throws AutoException, IOException {
		// Pictures under a topic, found by keyword and paged with p, like the other user-photo
		// requests.
		final String REQ_NAME = "user_photo_search.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("p", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		params.add(new BasicNameValuePair("keyword", keyword));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<Picture>) mHttpApi.doHttpRequest(request, new GroupParser<Picture>(
				new PictureParser()));
	}
	
	/**
	 * 获得Brand的list，一次所有,缓存
	 */
	public Group<Brand> getBrandList() throws AutoException, IOException {
		// This request goes to a different host than BASE_URL, so the full address is written out.
		final String URL = "http://data.carpics.example/car/api/get_all_big_brands.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sub_list", "1"));
		HttpGet request = mHttpApi.createHttpGet(URL, params.toArray(new NameValuePair[params.size()]));
		GroupParser<Brand> brandParser = new GroupParser<Brand>(new BrandParser());
		// The parser is local to this call, so setting ENCODE here affects only this response.
		brandParser.ENCODE = "GBK";
		Group<Brand> brandList = (Group<Brand>) mHttpApi.doHttpRequest(request, brandParser);
		// Rebuilds the parsed tree as a compact JSON array holding only the fields below and
		// writes it to a file. The list returned to the caller is the parsed one, unchanged.
		StringBuilder json = new StringBuilder();
		json.append("[");
		for (Brand brand : brandList) {
			// Brands with a null category list are left out of the saved JSON but remain in the
			// returned list.
			if (brand.getBrandCaregoryList() == null) {
				continue;// 没有品牌不算正常品牌
			}
			json.append("{");
			json.append("\"bid\":\"" + brand.getId() + "\",");
			// Text fields go through JSONObject.quote, which adds quotes and escapes. Ids and
			// image values are placed between plain quotes.
			json.append("\"cname\":" + JSONObject.quote(brand.getName()) + ",");
			json.append("\"chinese\":" + JSONObject.quote(brand.getInitLetter()) + ",");
			json.append("\"logo_big\":\"" + brand.getImg() + "\",");
			json.append("\"brand_list\":[");
			for (BrandCategory category : brand.getBrandCaregoryList()) {
				json.append("{");
				json.append("\"cname\":" + JSONObject.quote(category.getName()) + ",");
				json.append("\"subbrand_list\":[");
				for (ChildBrand childBrand : category.getChildBrandList()) {
					json.append("{");
					json.append("\"subid\":\"" + childBrand.getId() + "\",");
					json.append("\"cname\":" + JSONObject.quote(childBrand.getName()) + ",");
					json.append("\"act_price\":" + JSONObject.quote(childBrand.getPriceRange()) + ",");
					json.append("\"focus_img_lists\":\"" + childBrand.getImg() + "\"");
					// Every element is followed by a comma, and the check after the loop removes
					// the last one.
					json.append("},");
				}
				// Only a trailing comma is stripped, so an empty child list leaves the bracket and
				// becomes []. For example, two children give {..},{..}, which is trimmed to
				// {..},{..}.
				if (json.charAt(json.length() - 1) == ',') {
					json.deleteCharAt(json.length() - 1);
				}
				json.append("]");
				json.append("},");
			}
			if (json.charAt(json.length() - 1) == ',') {
				json.deleteCharAt(json.length() - 1);
			}
			json.append("]");
			json.append("},");
		}
		// Same trim at the outer level; if no brand was written, the result is just [].
		if (json.charAt(json.length() - 1) == ',') {
			json.deleteCharAt(json.length() - 1);
		}
		json.append("]");
		// The file name is the hashCode of this fixed string plus .json, independent of the
		// request URL.
		FileUtil.saveJson("get_all_big_brands_.php".hashCode() + ".json", json.toString());
		return brandList;
	}
	
	/**
	 * 获得Brand的list，一次所有,缓存
	 */
	public Group<Brand> getBrandList2() throws AutoException, IOException {
		// Unlike getBrandList, no JSON is rebuilt here; the parser gets a file name from
		// brand_list.php together with true.
		final String URL = "http://photo.carpics.example/interface/iphone/iphoto/brand_list.php";
		HttpGet request = mHttpApi.createHttpGet(URL);
		GroupParser<Brand> brandParser = new GroupParser<Brand>(new Brand2Parser(), "brand_list.php".hashCode() + ".json", true);
		Group<Brand> brandList = (Group<Brand>) mHttpApi.doHttpRequest(request, brandParser);
		return brandList;
	}

	/**
	 * 按车型获得car列表
	 */	
	public Group<ChildBrand> getChildBrandListByModel(String model, int page, int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "get_sub_by_type.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		// The model is sent as the type parameter.
		params.add(new BasicNameValuePair("type", model));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<ChildBrand>) mHttpApi.doHttpRequest(request, new GroupParser<ChildBrand>(
				new ChildBrandParser()));
	}

	/**
	 * 按价格获得车车图
	 */	
	public Group<ChildBrand> getChildBrandListByPrice(String minPrice, String maxPrice, int page, int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "sub_list_by_price.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		// Prices are sent as the strings given; no numeric check is made here.
		params.add(new BasicNameValuePair("min_price", minPrice));
		params.add(new BasicNameValuePair("max_price", maxPrice));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<ChildBrand>) mHttpApi.doHttpRequest(request, new GroupParser<ChildBrand>(
				new ChildBrandParser()));
	}

	/**
	 * 按关键字获得车车图
	 */	
	public Group<ChildBrand> getChildBrandListByKey(String key, int page, int pageSize) throws AutoException, IOException {
		final String REQ_NAME = "sub_list_search.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("limit", pageSize + ""));
		// The search keyword goes in as given, paged the same way as the other ChildBrand lists.
		params.add(new BasicNameValuePair("keyword", key));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<ChildBrand>) mHttpApi.doHttpRequest(request, new GroupParser<ChildBrand>(
				new ChildBrandParser()));
	}
	
	/**
	 * 按Id获得车款信息
	 */
	public ChildBrand getChildBrandById(String childBrandId) throws AutoException, IOException {
		final String URL = "http://photo.carpics.example/interface/iphone/iphoto/sub_info.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("did", childBrandId));
		HttpGet request = mHttpApi.createHttpGet(URL, params.toArray(new NameValuePair[params.size()]));
		// This returns a single ChildBrand, not a Group, so it uses ChildBrand30ImgParser instead
		// of a GroupParser.
		return (ChildBrand) mHttpApi.doHttpRequest(request, new ChildBrand30ImgParser());
	}
	
	/**
	 * 获得热门车款列表,缓存
	 */
	public Group<ChildBrand> getHotCarList() throws AutoException, IOException {
		final String URL = "http://photo.carpics.example/interface/iphone/iphoto/get_hot_sub.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The count is fixed at nine, and the file name does not depend on it.
		params.add(new BasicNameValuePair("limit", "9"));
		HttpGet request = mHttpApi.createHttpGet(URL, params.toArray(new NameValuePair[params.size()]));
		return (Group<ChildBrand>) mHttpApi.doHttpRequest(request, new GroupParser<ChildBrand>(
				new ChildBrandParser(), "get_hot_sub.php".hashCode() + ".json", true));
	}
	
	/**
	 * 登  陆
	 */
	public User login(String account, String password) throws AutoException, IOException {
		final String REQ_NAME = "login.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", account));
		params.add(new BasicNameValuePair("password", password));
		// The only request built with createHttpPost instead of createHttpGet.
		HttpPost request = mHttpApi.createHttpPost(url, params.toArray(new NameValuePair[params.size()]));
		User user = (User) mHttpApi.doHttpRequest(request, new UserParser());
		// A null result leaves Auto.user unchanged. Otherwise the account and password are copied
		// onto the parsed user, which then replaces the global user.
		if(user != null) {
			user.setUserName(account);
			user.setPassword(password);
			Auto.user = user;
		} 
		return user;
	}
	
	
	/**
	 * 获取话题
	 */
	public Group<Topic> getHotTopic() throws AutoException, IOException {
		final String REQ_NAME = "iphoto_txt.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent with a fixed type of 1 and a file name keyed on the request name alone.
		params.add(new BasicNameValuePair("type", "1"));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Group<Topic>) mHttpApi.doHttpRequest(request, new GroupParser<Topic>(
				new TopicParser(), REQ_NAME.hashCode() + ".json", true));
	}
	
	/**
	 * 上传车图
	 */
	public Msg upload(Map<String, String> params, String imgPath) throws Exception {
		// Delegates to HttpApi.upload with the caller's map and image path, and parses the reply
		// as a Msg.
		return (Msg) mHttpApi.upload(params, imgPath, new MsgParser());
	}
	
	/**
	 * 转发到微博
	 */
	public boolean sendWeibo(String photoId, String photoUrl, String uid, String text) throws AutoException, IOException {
		final String REQ_NAME = "to_weibo.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("photoid", photoId));
		params.add(new BasicNameValuePair("user_photo", photoUrl));
		params.add(new BasicNameValuePair("user_txt", text));
		params.add(new BasicNameValuePair("uid", uid));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		Msg msg = (Msg) mHttpApi.doHttpRequest(request, new MsgParser());
		// True only when a Msg was parsed and its code is 1; a null result or any other code gives
		// false.
		return msg != null && msg.getCode() == 1 ? true : false;
	}
	
	/**
	 * 意见反馈
	 */
	public boolean feedback(String feedBack, String contact) throws AutoException, IOException {
		// Both inputs are joined into a single text value with fixed labels; a null argument
		// becomes the string null through concatenation.
		String text = "问题：" + feedBack + "联系方式：" + contact;
		final String url = "http://photo.carpics.example/interface/iphone/bug_rep.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("text", text));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		Msg msg = (Msg) mHttpApi.doHttpRequest(request, new MsgParser());
		return msg != null && msg.getCode() == 1 ? true : false;
	}
	
	/**
	 * 检查版本更新
	 */
	public Version checkVersion() throws AutoException, IOException {
		final String REQ_NAME = "ad_update.php";
		final String url = BASE_URL + REQ_NAME;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends AutoApplication.VERSION together with a fixed type of 6.
		params.add(new BasicNameValuePair("ver", AutoApplication.VERSION));
		params.add(new BasicNameValuePair("type", "6"));
		HttpGet request = mHttpApi.createHttpGet(url, params.toArray(new NameValuePair[params.size()]));
		return (Version) mHttpApi.doHttpRequest(request, new VersionParser());
	}
	
	
}
