/*
 * Bundles a user name with a longitude and latitude, all as strings behind plain accessors, and is
 * Serializable so it can travel inside HelpOrder's applicants_map array; the coordinates are never
 * parsed or range-checked here.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

public class ApplicantLocation implements Serializable {
	private String applicant_user_name;
	private String applicant_lon;
	private String applicant_lat;

	public String getApplicant_user_name() {
		return applicant_user_name;
	}
	public void setApplicant_user_name(String applicant_user_name) {
		this.applicant_user_name = applicant_user_name;
	}
	public String getApplicant_lon() {
		return applicant_lon;
	}
	public void setApplicant_lon(String applicant_lon) {
		this.applicant_lon = applicant_lon;
	}
	public String getApplicant_lat() {
		return applicant_lat;
	}
	public void setApplicant_lat(String applicant_lat) {
		this.applicant_lat = applicant_lat;
	}
}
