package com.sina.picture.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 子品牌,即车型.
 */
public class ChildBrand implements AutoType, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String img;
	private String desc;
	// 拼音
	private String latter;
	/**
	 * Prices are in 万元 and come as strings. A price the server leaves out stays "0", which the
	 * list screens read as "no range to show"; they call equals("0") on both without a null check.
	 */
	private String minPrice = "0";
	private String maxPrice = "0";
	// 价格区间, shown as it comes (act_price)
	private String priceRange;
	// 1: img is a catalogue picture whose size variants the screens derive
	private int imageTag;
	// The fixed 30 views of the model, in their display order.
	private List<Picture> carPhotoList;

	public ChildBrand() {
	}

	public ChildBrand(String id, String name, String img) {
		this.id = id;
		this.name = name;
		this.img = img;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLatter(String latter) {
		this.latter = latter;
	}

	public String getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(String minPrice) {
		this.minPrice = minPrice;
	}

	public String getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(String maxPrice) {
		this.maxPrice = maxPrice;
	}

	public String getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(String priceRange) {
		this.priceRange = priceRange;
	}

	public int getImageTag() {
		return imageTag;
	}

	public void setImageTag(int imageTag) {
		this.imageTag = imageTag;
	}

	public List<Picture> getCarPhotoList() {
		return carPhotoList;
	}

	public void setCarPhotoList(List<Picture> carPhotoList) {
		this.carPhotoList = carPhotoList;
	}

}
