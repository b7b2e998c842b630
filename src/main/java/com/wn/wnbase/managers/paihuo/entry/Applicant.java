/*
 * Holds one applicant record as mutable fields, each with a plain getter and setter that does no
 * validation, conversion or defaulting. Nearly every value, including prices, stars, distance and
 * status, is kept as a string, so any numeric use needs parsing by the caller; only has_comment is
 * an int. The class implements Serializable, so an instance can be serialized together with its
 * two ApplicantTag arrays; that works only if those tag elements are serializable too. No accessor
 * reads any other field, so they can be called in any order.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

public class Applicant implements Serializable {
	/**
	 * Returns the stored array itself rather than a copy, so editing its elements changes this
	 * object; it returns null until a setter has run.
	 */
	public ApplicantTag[] getMy_follow_tags() {
        return my_follow_tags;
    }

    /**
     * Keeps the caller's array reference, so later edits the caller makes through that reference
     * also show up here.
     */
    public void setMy_follow_tags(ApplicantTag[] my_follow_tags) {
        this.my_follow_tags = my_follow_tags;
    }

    public String getGrab_user_name() {
        return grab_user_name;
    }

    public void setGrab_user_name(String grab_user_name) {
        this.grab_user_name = grab_user_name;
    }

    public String getGrab_user_avatar() {
        return grab_user_avatar;
    }

    public void setGrab_user_avatar(String grab_user_avatar) {
        this.grab_user_avatar = grab_user_avatar;
    }
	/**
	 * Every String field starts as null and its getter returns null until set, not an empty
	 * string.
	 */
	private String applicant_id;
	private String applicant_status;
	private String applicant_comment;
	private String applicant_account_id;
	private String applicant_user_name;
	private String applicant_user_avatar;
	private String applicant_cellphone;

    /**
     * Kept apart from follow_tags: the two arrays are set and read on their own, and nothing here
     * keeps them in step.
     */
    private ApplicantTag[] my_follow_tags;

	private String help_distance;
	private String applicant_entity_id;
	private String success_grab;
	private String grab_stars;
	private String help_content;
	private String help_audio;
    private ApplicantTag[] follow_tags;
    /**
     * final_price and offer_price are separate strings, and no code here compares them or derives
     * one from the other.
     */
    private String final_price;
	private String offer_price;
    /**
     * The only primitive field, so it reads 0 before any setter call, and an unset value looks the
     * same as an explicit 0.
     */
    private int has_comment;
    private String help_status;
    private String grab_user_name;
    private String grab_user_avatar;

	private String grab_cellphone;

	public String getGrab_cellphone() {
		return grab_cellphone;
	}
	public void setGrab_cellphone(String grab_cellphone) {
		this.grab_cellphone = grab_cellphone;
	}
	public String getApplicant_cellphone() {
		return applicant_cellphone;
	}
	public void setApplicant_cellphone(String applicant_cellphone) {
		this.applicant_cellphone = applicant_cellphone;
	}
	public String getSuccess_grab() {
		return success_grab;
	}
	public void setSuccess_grab(String success_grab) {
		this.success_grab = success_grab;
	}
	public String getGrab_stars() {
		return grab_stars;
	}
	public void setGrab_stars(String grab_stars) {
		this.grab_stars = grab_stars;
	}
	public String getHelp_content() {
		return help_content;
	}
	public void setHelp_content(String help_content) {
		this.help_content = help_content;
	}
	public String getHelp_audio() {
		return help_audio;
	}
	public void setHelp_audio(String help_audio) {
		this.help_audio = help_audio;
	}
    public ApplicantTag[] getFollow_tags() {
        return follow_tags;
    }

    public void setFollow_tags(ApplicantTag[] follow_tags) {
        this.follow_tags = follow_tags;
    }

    public String getFinal_price() {
        return final_price;
    }

    public void setFinal_price(String final_price) {
        this.final_price = final_price;
    }

    public int getHas_comment() {
        return has_comment;
    }

    public void setHas_comment(int has_comment) {
        this.has_comment = has_comment;
    }

    public String getHelp_status() {
        return help_status;
    }

    public void setHelp_status(String help_status) {
        this.help_status = help_status;
    }

    public String getHelp_distance() {
        return help_distance;
    }

    public void setHelp_distance(String help_distance) {
        this.help_distance = help_distance;
    }

    public String getApplicant_entity_id() {
        return applicant_entity_id;
    }

    public void setApplicant_entity_id(String applicant_entity_id) {
        this.applicant_entity_id = applicant_entity_id;
    }

    public String getApplicant_id() {
		return applicant_id;
	}
	public void setApplicant_id(String applicant_id) {
		this.applicant_id = applicant_id;
	}
	public String getApplicant_status() {
		return applicant_status;
	}
	public void setApplicant_status(String applicant_status) {
		this.applicant_status = applicant_status;
	}
	public String getApplicant_comment() {
		return applicant_comment;
	}
	public void setApplicant_comment(String applicant_comment) {
		this.applicant_comment = applicant_comment;
	}
	public String getOffer_price() {
		return offer_price;
	}
	public void setOffer_price(String offer_price) {
		this.offer_price = offer_price;
	}
	public String getApplicant_account_id() {
		return applicant_account_id;
	}
	public void setApplicant_account_id(String applicant_account_id) {
		this.applicant_account_id = applicant_account_id;
	}
	public String getApplicant_user_name() {
		return applicant_user_name;
	}
	public void setApplicant_user_name(String applicant_user_name) {
		this.applicant_user_name = applicant_user_name;
	}
	public String getApplicant_user_avatar() {
		return applicant_user_avatar;
	}
	public void setApplicant_user_avatar(String applicant_user_avatar) {
		this.applicant_user_avatar = applicant_user_avatar;
	}

}
