/*
 * Serializable map point holding coordinates, display texts, int bubble and colour ids, user data
 * and a tag.
 */
package merchant.map;

import java.io.Serializable;

public class LocationInfo implements Serializable, Comparable<LocationInfo> {

	public int bubbleDrawableID;
	
	public String id;
	public double lat;
	public double lng;
	
	public String title;
	public String content;
	public String content1;
	
	public boolean showInfo;
	public String userData;
	public int titleColorID;
	public int contentColorID;
	public int content1ColorID;
	public String tag;
	
	/**
	 * Orders by id as text, so "10" sorts before "9"; a null id throws NullPointerException.
	 */
	@Override
	public int compareTo(LocationInfo another) {
		return id.compareTo(another.id);
	}
}
