/*
 * One category under a brand, with an id, a display name and the child brands it groups; the
 * setter and getter share the list by reference.
 */
package com.sina.picture.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 品牌下的一个分类 (如厂商), holding its child brands.
 */
public class BrandCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private List<ChildBrand> childBrandList;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ChildBrand> getChildBrandList() {
		return childBrandList;
	}

	public void setChildBrandList(List<ChildBrand> childBrandList) {
		this.childBrandList = childBrandList;
	}

}
