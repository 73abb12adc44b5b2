package com.sina.picture.domain;

import java.io.Serializable;

/**
 * 一张车图. The list screens pass whole lists of these between activities, hence Serializable.
 */
public class Picture implements AutoType, Serializable {

	private static final long serialVersionUID = 1L;

	// 所属图集id (HDid)
	private String groupId;
	private String name;
	private String photoId;
	// 图片地址
	private String img;
	// 小图地址 (img_small)
	private String img140;
	// 拍摄地点
	private String loc;
	// "lat_lng", as the upload screen sends it
	private String gps;
	private String desc;
	private int type;
	// Local drawable that labels one of the 30 fixed views of a car model.
	private int drawableId;

	public Picture() {
	}

	public Picture(String photoId, String img) {
		this.photoId = photoId;
		this.img = img;
	}

	public Picture(String photoId, String name, String img, int drawableId) {
		this.photoId = photoId;
		this.name = name;
		this.img = img;
		this.drawableId = drawableId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg140() {
		return img140;
	}

	public void setImg140(String img140) {
		this.img140 = img140;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getGps() {
		return gps;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDrawableId() {
		return drawableId;
	}

}
