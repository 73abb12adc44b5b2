/*
 * Empty marker interface that AutoInfo and Group implement and doHttpRequest returns.
 */
package com.sina.picture.domain;

public interface AutoType {
	
}
