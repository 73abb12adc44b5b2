package com.sina.picture.domain;

/**
 * 图片类型 (外观, 内饰...), numbered as the server numbers them.
 */
public class ImageType {

	private int id;
	private String name;

	public ImageType(int id, String name) {
		this.id = id;
		this.name = name;
	}

}
