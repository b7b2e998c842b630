/*
 * Holds one comment record as strings only. Every field is public and also has a get and set pair,
 * so both routes reach the same state, and nothing is parsed or checked.
 */
package merchant.comment;

import java.io.Serializable;

public class SeckillComment implements Serializable {
	public String seckill_comment_id;
	public String seckill_comm_id;
	public String seckill_entity_id;
	/**
	 * comment_star, comment_useful_count and comment_create_date stay as text; any caller needing
	 * a number or a date must convert them itself.
	 */
	public String comment_star;
	public String comment_content;
	public String comment_useful_count;
	public String comment_create_date;
	
	public String comment_user_name;
	
	/**
	 * comment_user_name and comment_type are set like the rest; nothing here limits comment_type
	 * to given values.
	 */
	public String comment_type;
	
	/**
	 * Accessors pass values straight through: null or empty strings are stored and returned as
	 * given.
	 */
	public String getSeckill_comment_id() {
		return seckill_comment_id;
	}
	public void setSeckill_comment_id(String seckill_comment_id) {
		this.seckill_comment_id = seckill_comment_id;
	}
	public String getSeckill_comm_id() {
		return seckill_comm_id;
	}
	public void setSeckill_comm_id(String seckill_comm_id) {
		this.seckill_comm_id = seckill_comm_id;
	}
	public String getSeckill_entity_id() {
		return seckill_entity_id;
	}
	public void setSeckill_entity_id(String seckill_entity_id) {
		this.seckill_entity_id = seckill_entity_id;
	}
	public String getComment_star() {
		return comment_star;
	}
	public void setComment_star(String comment_star) {
		this.comment_star = comment_star;
	}
	public String getComment_content() {
		return comment_content;
	}
	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}
	public String getComment_useful_count() {
		return comment_useful_count;
	}
	public void setComment_useful_count(String comment_useful_count) {
		this.comment_useful_count = comment_useful_count;
	}
	public String getComment_create_date() {
		return comment_create_date;
	}
	public void setComment_create_date(String comment_create_date) {
		this.comment_create_date = comment_create_date;
	}
	public String getComment_user_name() {
		return comment_user_name;
	}
	public void setComment_user_name(String comment_user_name) {
		this.comment_user_name = comment_user_name;
	}
	public String getComment_type() {
		return comment_type;
	}
	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}
	
	  
}
