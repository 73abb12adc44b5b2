/*
 * Builds a ChildBrand from any of several JSON layouts by trying alternative key names. Every
 * field is optional, so it always returns a non-null object even when no key matches.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.ChildBrand;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildBrandParser extends AbstractParser<ChildBrand> {

	@Override
	public ChildBrand parse(JSONObject json) throws JSONException {
		ChildBrand childBrand = new ChildBrand();
		// car_model_id 大图,car_child_brand_id
		if (json.has("car_child_brand_id")) {
			String id = json.getString("car_child_brand_id");
			childBrand.setId(id);
		} else if (json.has("car_model_id")) {
			String id = json.getString("car_model_id");
			childBrand.setId(id);
		}
		// car_child_brand_name 大图,car_photoArray_name ,car_model_name
		if (json.has("car_child_brand_name")) {
			String name = json.getString("car_child_brand_name");
			childBrand.setName(name);
		} else if (json.has("car_photoArray_name")) {
			String photoArrayName = json.getString("car_photoArray_name");
			childBrand.setName(photoArrayName);
		} else if (json.has("car_model_name")) {
			String name = json.getString("car_model_name");
			childBrand.setName(name);
		}
		
		// img
		if (json.has("img")) {
			String img = json.getString("img");
			childBrand.setImg(img);
		}
		// img_tag
		if (json.has("img_tag")) {
			// Read with getInt, so a value that cannot be converted to an int throws a
			// JSONException out of parse.
			int imgTag = json.getInt("img_tag");
			childBrand.setImageTag(imgTag);
		}
		// latter
		if (json.has("spell")) {
			// The "spell" value is stored unchanged through setLatter.
			String latter = json.getString("spell");
			childBrand.setLatter(latter);
		}

		// script
		if (json.has("script")) {
			String desc = json.getString("script");
			childBrand.setDesc(desc);
		}
		//min_price
		if (json.has("min_price")) {
			String minPrice = json.getString("min_price");
			childBrand.setMinPrice(minPrice);
		}
		//max_price
		if (json.has("max_price")) {
			String maxPrice = json.getString("max_price");
			childBrand.setMaxPrice(maxPrice);
		}
		return childBrand;
	}
}
