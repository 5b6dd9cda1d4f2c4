/*
 * A value holder for one story row as Story builds it from a cursor; it has no setters. image is a
 * drawable resource id resolved from the multimedia code, storyid is the key for favourite lookups
 * and getEntryById, and originalid goes into shared text.
 */
package com.seldetra.android;

public class StoryEntry
{	
	private String title;
	private String author;
	private int storyid;
	private int originalid;
	private int image;
	private int favourite;
	private int multimedia;

	public StoryEntry(String aTitle, String aAuthor, int aId, int picture, int aOriginalId, int aFavourite, int aMultimedia)
	{
		title = aTitle;
		author = aAuthor;
		storyid = aId;
		originalid = aOriginalId;
		image = picture;
		favourite = aFavourite;
		multimedia = aMultimedia;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getImage()
	{
		return image;
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public int getStoryid()
	{
		return storyid;
	}
	
	public int getOriginalid()
	{
		return originalid;
	}
	
	public int getFavourite()
	{
		return favourite;
	}
	
	public int getMultimedia()
	{
		return multimedia;
	}
}
