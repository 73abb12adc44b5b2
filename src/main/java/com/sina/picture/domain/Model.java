package com.sina.picture.domain;

import java.io.Serializable;

/**
 * 车型类别 (轿车, SUV...); id is the "type" the search by model sends.
 */
public class Model implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public Model(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
