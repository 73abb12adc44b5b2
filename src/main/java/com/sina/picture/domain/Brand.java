/*
 * Data holder for one brand: id, name, picture address and initial letter, plus two nested lists,
 * the brand's categories each with their own child brands, and its child brands directly. The
 * getters and setters hand the lists over by reference, so changes to a list are seen by every
 * holder.
 */
package com.sina.picture.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 品牌. Brands sort by their initial letter for the A-Z list.
 */
public class Brand implements AutoType, Serializable, Comparable<Brand> {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String img;
	// 首字母
	private String initLetter;
	// 品牌下的厂商分类 (get_all_big_brands)
	private List<BrandCategory> brandCaregoryList;
	// 子品牌 (brand_list)
	private List<ChildBrand> childBrandList;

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

	public String getInitLetter() {
		return initLetter;
	}

	public void setInitLetter(String initLetter) {
		this.initLetter = initLetter;
	}

	public List<BrandCategory> getBrandCaregoryList() {
		return brandCaregoryList;
	}

	public void setBrandCaregoryList(List<BrandCategory> brandCaregoryList) {
		this.brandCaregoryList = brandCaregoryList;
	}

	public List<ChildBrand> getChildBrandList() {
		return childBrandList;
	}

	public void setChildBrandList(List<ChildBrand> childBrandList) {
		this.childBrandList = childBrandList;
	}

	/**
	 * By initial letter only, so brands with the same letter compare equal.
	 */
	@Override
	public int compareTo(Brand another) {
		// initLetter must be set on both brands, or this throws NullPointerException. String order
		// goes by char value, so a lowercase letter sorts after every uppercase one.
		return initLetter.compareTo(another.initLetter);
	}

}
