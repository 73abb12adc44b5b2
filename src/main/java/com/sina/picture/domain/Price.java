/*
 * One price band offered for searching: a display name plus lower and upper bounds kept as
 * strings.
 */
package com.sina.picture.domain;

import java.io.Serializable;

/**
 * 价格区间, bounds in 万元 as the search by price sends them.
 */
public class Price implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * The bounds stay as given; nothing here checks that they are numbers or that the lower one is
	 * below the upper one.
	 */
	private String lowPrice;
	private String maxPrice;
	private String name;

	public void setId(int id) {
		this.id = id;
	}

	public String getLowPrice() {
		return lowPrice;
	}

	public void setLowPrice(String lowPrice) {
		this.lowPrice = lowPrice;
	}

	public String getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(String maxPrice) {
		this.maxPrice = maxPrice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
