package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * One track of a playlist; location is the song's URL.
 */
public class AudioItem
{
	public final String title;
	/**
	 * Also the key of the song in the cache map.
	 */
	public final String location;
	public final String description;
	public final String type;

	public AudioItem(String title, String location, String description, String type)
	{
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
