/*
 * Builds a ChildBrand for one car model: id, name, image, description, optional price range, and
 * 30 gallery photos read from the nested "photo_det" object. Each photo slot n pairs "photo_n"
 * (image) with "photoid_n" (id) and gets a fixed label and a local drawable. Every read sits
 * inside one try, so a failure is logged and the partly filled ChildBrand is still returned
 * instead of an exception.
 */
package com.sina.picture.parser;

import com.sina.picture.R;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Picture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildBrand30ImgParser extends AbstractParser<ChildBrand> {

	@Override
	public ChildBrand parse(JSONObject json) throws JSONException {
		// This object is always returned, even when parsing stops early.
		ChildBrand carInfo = new ChildBrand();
		// 车型id
		// 车型名称
		try {
			// Id, name, "img" and "car_text" are required; a missing one jumps straight to the
			// catch and leaves later fields unset.
			String childBrandId = json.getString("car_model_id");
			String childBrandName = json.getString("car_model_name");
			carInfo.setId(childBrandId);
			carInfo.setName(childBrandName);
			String img = json.getString("img");
			String desc = json.getString("car_text");
			carInfo.setImg(img);
			carInfo.setDesc(desc);
			// The prices are optional, so their absence does not interrupt the parse.
			if (json.has("min_price")) {
				String minPrice = json.getString("min_price");
				carInfo.setMinPrice(minPrice);
			}
			if (json.has("max_price")) {
				String maxPrice = json.getString("max_price");
				carInfo.setMaxPrice(maxPrice);
			}

			List<Picture> carPhotoList = new ArrayList<Picture>();
			// The list is attached before it is filled, so if a later photo read fails, the photos
			// added up to that point stay on the returned object.
			carInfo.setCarPhotoList(carPhotoList);

			// The nested "photo_det" object is required; without it the ChildBrand carries an
			// empty photo list.
			JSONObject photoDetJson = json.getJSONObject("photo_det");
			
			// The same two variables are reused for each slot. List order follows slot numbers 1
			// to 30, and every Picture gets this slot's id and image.
			img = photoDetJson.getString("photo_1");
			String photoId = photoDetJson.getString("photoid_1");
			carPhotoList.add(new Picture(photoId, "正前45度", img, R.drawable.photo_01));
			img = photoDetJson.getString("photo_2");
			photoId = photoDetJson.getString("photoid_2");
			carPhotoList.add(new Picture(photoId, "车头平视",img,R.drawable.photo_02));
		
			img = photoDetJson.getString("photo_3");
			photoId = photoDetJson.getString("photoid_3");
			carPhotoList.add(new Picture(photoId, "车尾平视",img, R.drawable.photo_03));
			img = photoDetJson.getString("photo_4");
			photoId = photoDetJson.getString("photoid_4");
			carPhotoList.add(new Picture(photoId, "车身平视",img, R.drawable.photo_04));
			img = photoDetJson.getString("photo_5");
			photoId = photoDetJson.getString("photoid_5");
			carPhotoList.add(new Picture(photoId, "车顶俯视",img, R.drawable.photo_05));
			img = photoDetJson.getString("photo_6");
			photoId = photoDetJson.getString("photoid_6");
			carPhotoList.add(new Picture(photoId, "头灯",img, R.drawable.photo_06));
			img = photoDetJson.getString("photo_7");
			photoId = photoDetJson.getString("photoid_7");
			carPhotoList.add(new Picture(photoId, "尾灯",img, R.drawable.photo_07));
			img = photoDetJson.getString("photo_8");
			photoId = photoDetJson.getString("photoid_8");
			carPhotoList.add(new Picture(photoId, "中网",img, R.drawable.photo_08));
			img = photoDetJson.getString("photo_9");
			photoId = photoDetJson.getString("photoid_9");
			carPhotoList.add(new Picture(photoId, "外后视镜",img, R.drawable.photo_09));
			img = photoDetJson.getString("photo_10");
			photoId = photoDetJson.getString("photoid_10");
			carPhotoList.add(new Picture(photoId, "轮毂/轮胎",img, R.drawable.photo_10));
			img = photoDetJson.getString("photo_11");
			photoId = photoDetJson.getString("photoid_11");
			// From here the drawables no longer follow slot numbers: slot 11 uses photo_26, slot
			// 13 uses photo_25, and slots 14 to 27 are shifted. Changing a slot's label therefore
			// also means checking its drawable.
			carPhotoList.add(new Picture(photoId, "前悬挂",img, R.drawable.photo_26));
			img = photoDetJson.getString("photo_12");
			photoId = photoDetJson.getString("photoid_12");
			carPhotoList.add(new Picture(photoId, "后悬挂",img, R.drawable.photo_27));
			img = photoDetJson.getString("photo_13");
			photoId = photoDetJson.getString("photoid_13");
			carPhotoList.add(new Picture(photoId, "引擎舱",img, R.drawable.photo_25));
			img = photoDetJson.getString("photo_14");
			photoId = photoDetJson.getString("photoid_14");
			carPhotoList.add(new Picture(photoId, "内饰", img,R.drawable.photo_11));
			img = photoDetJson.getString("photo_15");
			photoId = photoDetJson.getString("photoid_15");
			carPhotoList.add(new Picture(photoId, "方向盘",img, R.drawable.photo_12));
			img = photoDetJson.getString("photo_16");
			photoId = photoDetJson.getString("photoid_16");
			carPhotoList.add(new Picture(photoId, "副驾驶", img,R.drawable.photo_14));
			img = photoDetJson.getString("photo_17");
			photoId = photoDetJson.getString("photoid_17");
			carPhotoList.add(new Picture(photoId, "中控台", img,R.drawable.photo_13));
			img = photoDetJson.getString("photo_18");
			photoId = photoDetJson.getString("photoid_18");
			carPhotoList.add(new Picture(photoId, "方向盘左侧", img,R.drawable.photo_15));
			img = photoDetJson.getString("photo_19");
			photoId = photoDetJson.getString("photoid_19");
			carPhotoList.add(new Picture(photoId, "仪表盘",img, R.drawable.photo_16));
			img = photoDetJson.getString("photo_20");
			photoId = photoDetJson.getString("photoid_20");
			carPhotoList.add(new Picture(photoId, "转向柱左侧手柄",img, R.drawable.photo_17));
			img = photoDetJson.getString("photo_21");
			photoId = photoDetJson.getString("photoid_21");
			carPhotoList.add(new Picture(photoId, "转向柱右侧手柄",img, R.drawable.photo_18));
			img = photoDetJson.getString("photo_22");
			photoId = photoDetJson.getString("photoid_22");
			carPhotoList.add(new Picture(photoId, "档把", img,R.drawable.photo_19));
			img = photoDetJson.getString("photo_23");
			photoId = photoDetJson.getString("photoid_23");
			carPhotoList.add(new Picture(photoId, "车窗控制键", img,R.drawable.photo_20));
			img = photoDetJson.getString("photo_24");
			photoId = photoDetJson.getString("photoid_24");
			carPhotoList.add(new Picture(photoId, "前排座椅",img, R.drawable.photo_21));
			img = photoDetJson.getString("photo_25");
			photoId = photoDetJson.getString("photoid_25");
			carPhotoList.add(new Picture(photoId, "后排座椅", img,R.drawable.photo_22));
			img = photoDetJson.getString("photo_26");
			photoId = photoDetJson.getString("photoid_26");
			carPhotoList.add(new Picture(photoId, "前门内部", img,R.drawable.photo_23));
			img = photoDetJson.getString("photo_27");
			photoId = photoDetJson.getString("photoid_27");
			carPhotoList.add(new Picture(photoId, "后门内部", img,R.drawable.photo_24));
			img = photoDetJson.getString("photo_28");
			photoId = photoDetJson.getString("photoid_28");
			// Slots 28 to 30 line up with their drawable numbers again.
			carPhotoList.add(new Picture(photoId, "后备箱", img,R.drawable.photo_28));
			img = photoDetJson.getString("photo_29");
			photoId = photoDetJson.getString("photoid_29");
			carPhotoList.add(new Picture(photoId, "备胎", img,R.drawable.photo_29));
			img = photoDetJson.getString("photo_30");
			photoId = photoDetJson.getString("photoid_30");
			carPhotoList.add(new Picture(photoId, "钥匙", img,R.drawable.photo_30));
			
		} catch (Exception e) {
			// Any exception is only printed, so callers cannot tell a complete result from a
			// partial one.
			e.printStackTrace();
		}

		return carInfo;
	}

}
