/*
 * Builds a Brand from a JSON object holding a name, a logo, an initial letter and an array of
 * child brands. Each child becomes a ChildBrand with an optional description and price range. A
 * brand whose initial is an empty string yields null instead of a Brand.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Brand;
import com.sina.picture.domain.ChildBrand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brand2Parser extends AbstractParser<Brand> {

	@Override
	public Brand parse(JSONObject json) throws JSONException {
		Brand brand = new Brand();
		//brand name
		if(json.has("car_brand_name")){
			String name = json.getString("car_brand_name");
			brand.setName(name);
		}
		//brand img
		if(json.has("car_brand_img")){
			String img = json.getString("car_brand_img");
			brand.setImg(img);
		}
		//brand initLetter
		if(json.has("car_brand_initial")){
			String initLetter = json.getString("car_brand_initial");
			// An empty initial rejects the whole brand. GroupParser drops null results, so such a
			// brand never reaches the group.
			if ("".equals(initLetter)) {
				return null;
			}
			brand.setInitLetter(initLetter);
		}
		//childbrand
		JSONArray chidrenJA = json.getJSONArray("car_child_brand_nameArray");
		List<ChildBrand> childBrandList = new ArrayList<ChildBrand>();
		for (int j = 0; j < chidrenJA.length(); j++) {
			// childbrand name
			String childName = chidrenJA.getJSONObject(j).getString("car_child_brand_name");
			// childbrand id
			String did = chidrenJA.getJSONObject(j).getString("did");
			// childbrand img
			String cImg = chidrenJA.getJSONObject(j).getString("img");
			// Name, id and image are read outside the try, so a child lacking any of them aborts
			// the whole brand with a JSONException.
			ChildBrand childBrand = new ChildBrand(did, childName, cImg);
			// The child is added before its optional fields are read, so a child without "script"
			// stays in the list with no description or prices.
			childBrandList.add(childBrand);
			try {
				//childbrand desc
				String script = chidrenJA.getJSONObject(j).getString("script");
				childBrand.setDesc(script);
				//childbrand minPrice
				if (chidrenJA.getJSONObject(j).has("min_price")) {
					String minPrice = chidrenJA.getJSONObject(j).getString("min_price");
					childBrand.setMinPrice(minPrice);
				}
				//childbrand maxPrice
				if (chidrenJA.getJSONObject(j).has("max_price")) {
					String maxPrice = chidrenJA.getJSONObject(j).getString("max_price");
					childBrand.setMaxPrice(maxPrice);
				}
			} catch (Exception e) {
				continue;
			}
		}
		brand.setChildBrandList(childBrandList);
		return brand;
	}
}
