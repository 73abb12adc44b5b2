/*
 * Empty class whose only role is to be an AutoType.
 */
package com.sina.picture.domain;

public class AutoInfo implements AutoType {
	
}
