/*
 * Builds a Brand from a JSON object in a second layout: id, name, an initial taken from the
 * "chinese" field, and a logo that falls back from "logo_big" to "logo". An optional "brand_list"
 * then yields BrandCategory entries, each holding the ChildBrand entries parsed from its
 * "subbrand_list". Each list is attached to its owner before it is filled, so the returned Brand
 * holds the filled lists.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Brand;
import com.sina.picture.domain.BrandCategory;
import com.sina.picture.domain.ChildBrand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandParser extends AbstractParser<Brand> {

	@Override
	public Brand parse(JSONObject json) throws JSONException {
		Brand brand = new Brand();
		//brand id
		if(json.has("bid")){
			String bid = json.getString("bid");
			brand.setId(bid);
		}
		//brand name
		if(json.has("cname")){
			String name = json.getString("cname");
			brand.setName(name);
		}
		//brand initLetter
		if(json.has("chinese")){
			String chinese = json.getString("chinese");
			// Only the first character is kept; for example "Audi" gives "A".
			brand.setInitLetter(new StringBuilder().append(chinese.toCharArray()[0]).toString());
		}
		//brand img
		String img = null;
		if(json.has("logo_big")){
			 img = json.getString("logo_big");
			 brand.setImg(img);
		}
		// The small logo is used when "logo_big" is missing or empty. In that case "logo" is
		// required and getString throws if it is absent.
		if (img==null || img.equals("")) {
			img = json.getString("logo");
			brand.setImg(img);
		}
		
		
		//集合
		if(json.has("brand_list")){
			JSONArray categoryJson = json.getJSONArray("brand_list");
			List<BrandCategory> brandCaregoryList = new ArrayList<BrandCategory>();
			// Attached before the loop, so categories added below are visible through the brand.
			brand.setBrandCaregoryList(brandCaregoryList);
			if (categoryJson == null) {
				return brand;
			}
			
			for (int i = 0; i < categoryJson.length(); i++) {
				JSONObject cJson = categoryJson.getJSONObject(i);
				BrandCategory brandCategory = new BrandCategory();
				// The category is listed before its fields are read, so one without "bid" or
				// "cname" still appears with those fields unset.
				brandCaregoryList.add(brandCategory);
				// brandCategory id
				if (cJson.has("bid")) {
					String bid = cJson.getString("bid");
					brandCategory.setId(bid);
				}
				//brandCategory name
				if (cJson.has("cname")) {
					String name = cJson.getString("cname");
					brandCategory.setName(name);
				}
				// Unlike "bid" and "cname", "subbrand_list" is read without a has() check, so a
				// category lacking it makes getJSONArray throw and ends the parse.
				JSONArray childJsonArr = cJson.getJSONArray("subbrand_list");
				List<ChildBrand> cbList = new ArrayList<ChildBrand>();
				brandCategory.setChildBrandList(cbList);
				// An empty child array leaves the category with an empty, non-null child list.
				if (childJsonArr == null || childJsonArr.length() == 0) {
					continue;
				}
				for (int j = 0; j < childJsonArr.length(); j++) {
					JSONObject childJson = childJsonArr.getJSONObject(j);
					ChildBrand childBrand = new ChildBrand();
					cbList.add(childBrand);
					// child id
					if (childJson.has("subid")) {
						String subId = childJson.getString("subid");
						childBrand.setId(subId);
					}
					// child name
					if (childJson.has("cname")) {
						String name = childJson.getString("cname");
						childBrand.setName(name);
					}
					// child img
					if (childJson.has("focus_img_lists")) {
						String imgList = childJson.getString("focus_img_lists");
						// Only the first image of the semicolon-separated list is used;
						// "a.jpg;b.jpg" gives "a.jpg".
						childBrand.setImg(imgList.split(";")[0]);
					}
					if (childJson.has("act_price")) {
						String priceArea = childJson.getString("act_price");
						childBrand.setPriceRange(priceArea);
					}
					
					
				}
			}
		}
		return brand;
		
	}

}
