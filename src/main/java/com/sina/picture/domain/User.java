package com.sina.picture.domain;

import java.io.Serializable;

/**
 * 用户. id is the uid the server gives at login.
 */
public class User implements AutoType, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String userName;
	private String password;

	public User(String id) {
		this.id = id;
	}

	public User(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public User(String id, String userName, String password) {
		this.id = id;
		this.userName = userName;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Same account: same user name and password, the pair the database checks with userIsExist.
	 * The logged-in user (from login) and the stored rows are different objects, and a row added
	 * before its first login has no id yet.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User)) {
			return false;
		}
		User other = (User) o;
		return userName.equals(other.userName) && password.equals(other.password);
	}

	@Override
	public int hashCode() {
		return userName.hashCode();
	}

}
