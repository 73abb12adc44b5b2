/*
 * Checks the reply parsers the way requests use them, by passing raw JSON text through
 * JsonUtil.consume and casting the AutoType result. GroupParser wraps an item parser and builds a
 * Group either from a top-level array or from an object's car_photoArray_detail array. The
 * single-object parsers are pinned on which fields they read, how they turn reply codes into
 * results, and when they return null or throw AutoException.
 */
package com.sina.picture.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sina.picture.domain.AutoType;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.BrandCategory;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Msg;
import com.sina.picture.domain.Picture;
import com.sina.picture.domain.User;
import com.sina.picture.domain.Version;
import com.sina.picture.error.AutoException;
import com.sina.picture.util.JsonUtil;

import java.util.List;

import org.junit.Test;

/**
 * The parsers as the requests use them: through JsonUtil.consume on the raw reply text.
 */
public class ParserRulesTest {

	/**
	 * Every test calls through here so parser and text are passed the same way; callers cast the
	 * bare AutoType to the type they expect, and parse failures reach them as AutoException.
	 */
	private static AutoType consume(Parser<? extends AutoType> parser, String json) throws Exception {
		return JsonUtil.consume(parser, json);
	}

	@Test
	public void groupParserReadsArraysAndThePhotoArrayDetailObject() throws Exception {
		// A top-level array is read item by item in order, so index 1 holds photoid "2".
		Group<?> fromArray = (Group<?>) consume(new GroupParser<Picture>(new PictureParser()),
				"[{\"photoid\":\"1\"},{\"photoid\":\"2\"}]");
		assertEquals(2, fromArray.size());
		assertEquals("2", ((Picture) fromArray.get(1)).getPhotoId());

		// In an object reply only car_photoArray_detail supplies items; total adds none, so one
		// entry gives size 1.
		Group<?> fromObject = (Group<?>) consume(new GroupParser<Picture>(new PictureParser()),
				"{\"total\":\"9\",\"car_photoArray_detail\":[{\"photoid\":\"5\"}]}");
		assertEquals(1, fromObject.size());
		assertEquals("5", ((Picture) fromObject.get(0)).getPhotoId());

		// Without car_photoArray_detail the Group comes back empty rather than failing, even when
		// another array key holds items.
		Group<?> withoutKey = (Group<?>) consume(new GroupParser<Picture>(new PictureParser()),
				"{\"list\":[{\"photoid\":\"5\"}]}");
		assertTrue(withoutKey.isEmpty());
	}

	@Test
	public void groupParserDropsItemsItsSubParserRejects() throws Exception {
		// UserParser rejects the fail entry, and the group keeps only the accepted one, so the uid
		// 42 user sits at index 0.
		Group<?> users = (Group<?>) consume(new GroupParser<User>(new UserParser()),
				"[{\"login_result\":\"fail\"},{\"login_result\":\"suc\",\"uid\":\"42\"}]");
		assertEquals(1, users.size());
		assertEquals("42", ((User) users.get(0)).getId());
	}

	@Test
	public void aBrandWithAnEmptyCategoryKeepsItsOtherSeries() throws Exception {
		// The brand survives an empty subbrand_list, and its categories keep reply order: index 0
		// is empty, index 1 holds sub-brand 90.
		Group<?> brands = (Group<?>) consume(new GroupParser<Brand>(new BrandParser()),
				"[{\"bid\":\"9\",\"cname\":\"艾维\",\"chinese\":\"A\",\"logo_big\":\"l.png\",\"brand_list\":["
						+ "{\"cname\":\"进口\",\"subbrand_list\":[]},"
						+ "{\"cname\":\"国产\",\"subbrand_list\":[{\"subid\":\"90\",\"cname\":\"艾维S\"}]}]}]");
		assertEquals(1, brands.size());
		List<BrandCategory> categories = ((Brand) brands.get(0)).getBrandCaregoryList();
		assertTrue(categories.get(0).getChildBrandList().isEmpty());
		assertEquals("90", categories.get(1).getChildBrandList().get(0).getId());
	}

	@Test
	public void pictureDescriptionPrefersScriptOverTitle() throws Exception {
		PictureParser parser = new PictureParser();
		// With both script and title present, the description comes from script, and type "3"
		// becomes int 3.
		Picture both = (Picture) consume(parser,
				"{\"script\":\"from script\",\"title\":\"from title\",\"type\":\"3\"}");
		assertEquals("from script", both.getDesc());
		assertEquals(3, both.getType());
		// The same parser is reused here: with no script the description falls back to title, and
		// the non-numeric type "x" gives 0 instead of an error.
		Picture titleOnly = (Picture) consume(parser, "{\"title\":\"from title\",\"type\":\"x\"}");
		assertEquals("from title", titleOnly.getDesc());
		assertEquals(0, titleOnly.getType());
	}

	@Test
	public void msgParserCodesTheServerReplies() throws Exception {
		MsgParser parser = new MsgParser();
		// Code 1 comes from result suc or succ, or from res true, which wins even over result
		// fail; result fail, res false or no field at all give -1.
		assertEquals(1, ((Msg) consume(parser, "{\"result\":\"suc\"}")).getCode());
		assertEquals(1, ((Msg) consume(parser, "{\"result\":\"succ\"}")).getCode());
		assertEquals(1, ((Msg) consume(parser, "{\"res\":\"true\"}")).getCode());
		assertEquals(1, ((Msg) consume(parser, "{\"result\":\"fail\",\"res\":\"true\"}")).getCode());
		assertEquals(-1, ((Msg) consume(parser, "{\"result\":\"fail\"}")).getCode());
		assertEquals(-1, ((Msg) consume(parser, "{\"res\":\"false\"}")).getCode());
		assertEquals(-1, ((Msg) consume(parser, "{}")).getCode());
	}

	@Test
	public void userParserGivesAUserOnlyOnSuccess() throws Exception {
		UserParser parser = new UserParser();
		assertEquals("7", ((User) consume(parser, "{\"login_result\":\"suc\",\"uid\":\"7\"}")).getId());
		// A fail login_result gives null, while a reply with no login_result must throw
		// AutoException.
		assertNull(consume(parser, "{\"login_result\":\"fail\"}"));
		try {
			consume(parser, "{\"uid\":\"7\"}");
			fail("a reply without login_result is a parse error");
		} catch (AutoException expected) {
		}
	}

	@Test
	public void versionParserSeesAnUpdateInAnyNonZeroCode() throws Exception {
		VersionParser parser = new VersionParser();
		// Update code 2 counts as an update, and url and txt are copied as given.
		Version update = (Version) consume(parser,
				"{\"update\":\"2\",\"url\":\"http://host/app.apk\",\"txt\":\"new\"}");
		assertTrue(update.isUpdate());
		assertEquals("http://host/app.apk", update.getUrl());
		assertEquals("new", update.getTxt());
		// Zero, a non-numeric code and a missing field all read as no update.
		assertFalse(((Version) consume(parser, "{\"update\":\"0\"}")).isUpdate());
		assertFalse(((Version) consume(parser, "{\"update\":\"yes\"}")).isUpdate());
		assertFalse(((Version) consume(parser, "{}")).isUpdate());
	}

	@Test
	public void badJsonBecomesAutoException() throws Exception {
		// Plain text, JSON cut off after a key, and an empty string must each raise AutoException,
		// not return an empty Group.
		String[] bad = { "not json", "{\"car_photoArray_detail\":", "" };
		for (String json : bad) {
			try {
				consume(new GroupParser<Picture>(new PictureParser()), json);
				fail("no error for " + json);
			} catch (AutoException expected) {
			}
		}
		try {
			// Only a GroupParser takes a top-level array.
			consume(new MsgParser(), "[{\"result\":\"suc\"}]");
			fail("no error for an array given to MsgParser");
		} catch (AutoException expected) {
		}
	}
}
