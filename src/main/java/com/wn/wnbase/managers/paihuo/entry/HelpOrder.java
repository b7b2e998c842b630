/*
 * Gathers one help request and what is attached to it: its own description fields, the assigned
 * user's details and coordinates, an array of Applicant records with a separate array of
 * ApplicantLocation entries, one single Applicant, and the GrabComment records. Each accessor
 * stores or returns its value as is, with no copying, so arrays passed in or out stay shared with
 * the caller. All the nested types shown are Serializable, so a whole order, applicants and
 * comments included, can be serialized as one object.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

public class HelpOrder implements Serializable {

	private String help_id;
	private String help_category_name;
	private String help_content;
	private String help_audio;
	private String help_audio_duration;
	/**
	 * The signup count is a string that is set directly, not computed from the length of
	 * applicants, so the two can disagree.
	 */
	private String help_signup_count;
	private String help_status;
	/**
	 * Both time fields are longs that default to 0, so an unset deadline or publish time reads as
	 * 0 rather than null; the class does not fix their unit.
	 */
	private long help_deadline;
	private long help_publish_time;
	private String help_reward_mode;
	private String help_price;
	/**
	 * The image list is a String array that is stored and returned by reference.
	 */
	private String[] help_images;
	private String help_address;

	private String assign_user_name;
	private String assign_user_avatar;

	/**
	 * The order's coordinates are strings, like assign_lon and assign_lat further down, and are
	 * never parsed here.
	 */
	private String help_lon;
	private String help_lat;
	
	private String help_distance;
	/**
	 * applicants and applicants_map are separate arrays, and nothing links element i of one to
	 * element i of the other. Both element types have an applicant_user_name field, which a caller
	 * can use to match entries.
	 */
	private Applicant[] applicants;
	private ApplicantLocation[] applicants_map;
	private String assign_account_id;
	private String assign_entity_id;
	/**
	 * A single Applicant kept apart from the applicants array; setting one never updates the
	 * other.
	 */
	private Applicant applicant;

	private String assign_cellphone;

    private GrabComment[] grab_comments;

    public GrabComment[] getGrab_comments() {
        return grab_comments;
    }

    public void setGrab_comments(GrabComment[] grab_comments) {
        this.grab_comments = grab_comments;
    }

    public String getAssign_cellphone() {
		return assign_cellphone;
	}

	public void setAssign_cellphone(String assign_cellphone) {
		this.assign_cellphone = assign_cellphone;
	}

	public String getHelp_audio_duration() {
		return help_audio_duration;
	}

	public void setHelp_audio_duration(String help_audio_duration) {
		this.help_audio_duration = help_audio_duration;
	}

	public String getAssign_user_avatar() {
		return assign_user_avatar;
	}

	public void setAssign_user_avatar(String assign_user_avatar) {
		this.assign_user_avatar = assign_user_avatar;
	}

	public String getHelp_id() {
		return help_id;
	}

	public void setHelp_id(String help_id) {
		this.help_id = help_id;
	}

	public String getHelp_category_name() {
		return help_category_name;
	}

	public void setHelp_category_name(String help_category_name) {
		this.help_category_name = help_category_name;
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

	public String getHelp_signup_count() {
		return help_signup_count;
	}

	public void setHelp_signup_count(String help_signup_count) {
		this.help_signup_count = help_signup_count;
	}

	public String getHelp_status() {
		return help_status;
	}

	public void setHelp_status(String help_status) {
		this.help_status = help_status;
	}

	public long getHelp_deadline() {
		return help_deadline;
	}

	public void setHelp_deadline(long help_deadline) {
		this.help_deadline = help_deadline;
	}

	public long getHelp_publish_time() {
		return help_publish_time;
	}

	public void setHelp_publish_time(long help_publish_time) {
		this.help_publish_time = help_publish_time;
	}

	public String getHelp_reward_mode() {
		return help_reward_mode;
	}

	public void setHelp_reward_mode(String help_reward_mode) {
		this.help_reward_mode = help_reward_mode;
	}

	public String getHelp_price() {
		return help_price;
	}

	public void setHelp_price(String help_price) {
		this.help_price = help_price;
	}

	public String[] getHelp_images() {
		return help_images;
	}

	public void setHelp_images(String[] help_images) {
		this.help_images = help_images;
	}

	public String getAssign_user_name() {
		return assign_user_name;
	}

	public void setAssign_user_name(String assign_user_name) {
		this.assign_user_name = assign_user_name;
	}

	public String getHelp_address() {
		return help_address;
	}

	public void setHelp_address(String help_address) {
		this.help_address = help_address;
	}

	public String getHelp_distance() {
		return help_distance;
	}

	public void setHelp_distance(String help_distance) {
		this.help_distance = help_distance;
	}

	public String getHelp_lon() {
		return help_lon;
	}

	public void setHelp_lon(String help_lon) {
		this.help_lon = help_lon;
	}

	public String getHelp_lat() {
		return help_lat;
	}

	public void setHelp_lat(String help_lat) {
		this.help_lat = help_lat;
	}

	public Applicant[] getApplicants() {
		return applicants;
	}

	public void setApplicants(Applicant[] applicants) {
		this.applicants = applicants;
	}

	public ApplicantLocation[] getApplicants_map() {
		return applicants_map;
	}

	public void setApplicants_map(ApplicantLocation[] applicants_map) {
		this.applicants_map = applicants_map;
	}

	public String getAssign_account_id() {
		return assign_account_id;
	}

	public void setAssign_account_id(String assign_account_id) {
		this.assign_account_id = assign_account_id;
	}

	public String getAssign_entity_id() {
		return assign_entity_id;
	}

	public void setAssign_entity_id(String assign_entity_id) {
		this.assign_entity_id = assign_entity_id;
	}

	public Applicant getApplicant() {
		return applicant;
	}


	public void setApplicant(Applicant applicant) {
		this.applicant = applicant;
	}

    /**
     * Declared at the end with their accessors; like the other coordinate fields they are null
     * until set.
     */
    private String assign_lon;
    private String assign_lat;

    public String getAssign_lon() {
        return assign_lon;
    }

    public void setAssign_lon(String assign_lon) {
        this.assign_lon = assign_lon;
    }

    public String getAssign_lat() {
        return assign_lat;
    }

    public void setAssign_lat(String assign_lat) {
        this.assign_lat = assign_lat;
    }
}
