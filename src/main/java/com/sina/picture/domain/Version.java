package com.sina.picture.domain;

/**
 * 版本检查的结果: update says a newer version exists, at url, described by txt.
 */
public class Version implements AutoType {

	private String url;
	private String txt;
	private boolean update;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

}
