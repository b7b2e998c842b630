/*
 * Holds four strings, the assigned user's name and avatar plus success_assgin and assign_stars,
 * behind plain accessors with no checks. The fields are declared after the accessors, and each
 * reads null until set.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

public class AssignInfo implements Serializable {
	public String getAssign_user_name() {
		return assign_user_name;
	}
	public void setAssign_user_name(String assign_user_name) {
		this.assign_user_name = assign_user_name;
	}
	public String getAssign_user_avatar() {
		return assign_user_avatar;
	}
	public void setAssign_user_avatar(String assign_user_avatar) {
		this.assign_user_avatar = assign_user_avatar;
	}
	public String getSuccess_assgin() {
		return success_assgin;
	}
	public void setSuccess_assgin(String success_assgin) {
		this.success_assgin = success_assgin;
	}
	public String getAssign_stars() {
		return assign_stars;
	}
	public void setAssign_stars(String assign_stars) {
		this.assign_stars = assign_stars;
	}
	private String assign_user_name;
	private String assign_user_avatar;
	private String success_assgin;
	private String assign_stars;
}
