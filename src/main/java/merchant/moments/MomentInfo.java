/*
 * Holds the basic fields of one moment as a serializable bean with plain getters and setters. Four
 * fields carry FieldMapping key names, while the message count and thumbnail image carry none.
 */
package merchant.moments;

import java.io.Serializable;

import merchant.annotation.FieldMapping;

/**
 * A class representing basic information related to a moment
 * 
 */
public class MomentInfo implements Serializable
{
	@FieldMapping(name = "moments_id")
	private String momentID;

	@FieldMapping(name = "moments_name")
	private String momentName;

	/**
	 * Has no FieldMapping, so it stays 0 unless setMomentMsgCount is called.
	 */
	private int momentMsgCount;

	@FieldMapping(name = "moments_desc")
	private String momentDesc;

	/**
	 * Unmapped like the message count, it stays null until setMomentThumbnailImage assigns it.
	 */
	private String momentThumbnailImage;

	public String getMomentThumbnailImage()
	{
		return momentThumbnailImage;
	}

	public void setMomentThumbnailImage(String momentThumbnailImage)
	{
		this.momentThumbnailImage = momentThumbnailImage;
	}

	/**
	 * Declared after the thumbnail accessors but mapped to moments_category like the mapped fields
	 * above.
	 */
	@FieldMapping(name = "moments_category")
	private String momentCategory;

	public void setMomentID(String momentID)
	{
		this.momentID = momentID;
	}

	public String getMomentID()
	{
		return momentID;
	}

	public void setMomentName(String momentName)
	{
		this.momentName = momentName;
	}

	public String getMomentName()
	{
		return momentName;
	}

	public void setMomentMsgCount(int momentMsgCount)
	{
		this.momentMsgCount = momentMsgCount;
	}

	public int getMomentMsgCount()
	{
		return momentMsgCount;
	}

	public void setMomentDesc(String momentDesc)
	{
		this.momentDesc = momentDesc;
	}

	public String getMomentDesc()
	{
		return momentDesc;
	}

	public String getMomentCategory()
	{
		return momentCategory;
	}

	public void setMomentCategory(String momentCategory)
	{
		this.momentCategory = momentCategory;
	}
}
