/*
 * Holds only a topic's name, null until setName is called.
 */
package com.sina.picture.domain;

/**
 * 话题
 */
public class Topic implements AutoType {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
