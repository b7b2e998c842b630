/*
 * Holds one comment record that points to other records only through string ids such as help_id,
 * applicant_id, assign_comment_id, comment_account_id and comment_entity_id, along with its
 * content, star value, author name and avatar. The ids are never resolved or checked here, so
 * linking a comment to its HelpOrder or Applicant is the caller's job. It is Serializable, so it
 * can be serialized inside HelpOrder's grab_comments array.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

public class GrabComment implements Serializable {
    private String grab_comment_id;
    private String help_id;
    private String assign_comment_id;
    private String applicant_id;
    private String comment_account_id;
    private String comment_entity_id;
    private String comment_content;
    /**
     * The star value is a string, so sorting or averaging stars needs parsing by the caller.
     */
    private String comment_star;
    /**
     * Unlike the other fields this is a long and defaults to 0; the class does not fix its unit or
     * epoch, so producers and readers must agree on one.
     */
    private long comment_create_date;
    private String comment_user_name;
    private String comment_user_avatar;

    public String getGrab_comment_id() {
        return grab_comment_id;
    }

    public void setGrab_comment_id(String grab_comment_id) {
        this.grab_comment_id = grab_comment_id;
    }

    public String getHelp_id() {
        return help_id;
    }

    public void setHelp_id(String help_id) {
        this.help_id = help_id;
    }

    public String getAssign_comment_id() {
        return assign_comment_id;
    }

    public void setAssign_comment_id(String assign_comment_id) {
        this.assign_comment_id = assign_comment_id;
    }

    public String getApplicant_id() {
        return applicant_id;
    }

    public void setApplicant_id(String applicant_id) {
        this.applicant_id = applicant_id;
    }

    public String getComment_account_id() {
        return comment_account_id;
    }

    public void setComment_account_id(String comment_account_id) {
        this.comment_account_id = comment_account_id;
    }

    public String getComment_entity_id() {
        return comment_entity_id;
    }

    public void setComment_entity_id(String comment_entity_id) {
        this.comment_entity_id = comment_entity_id;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public String getComment_star() {
        return comment_star;
    }

    public void setComment_star(String comment_star) {
        this.comment_star = comment_star;
    }

    public long getComment_create_date() {
        return comment_create_date;
    }

    public void setComment_create_date(long comment_create_date) {
        this.comment_create_date = comment_create_date;
    }

    public String getComment_user_name() {
        return comment_user_name;
    }

    public void setComment_user_name(String comment_user_name) {
        this.comment_user_name = comment_user_name;
    }

    public String getComment_user_avatar() {
        return comment_user_avatar;
    }

    public void setComment_user_avatar(String comment_user_avatar) {
        this.comment_user_avatar = comment_user_avatar;
    }
}
