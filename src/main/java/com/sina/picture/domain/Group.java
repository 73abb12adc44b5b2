/*
 * A typed ArrayList that is itself an AutoType, so a whole list can be returned as one result.
 */
package com.sina.picture.domain;

import java.util.ArrayList;

/**
 * 相对于列表
 */
public class Group<T extends AutoType> extends ArrayList<T> implements AutoType {

	private static final long serialVersionUID = 1L;
	
}
