/*
 * Holds an album summary as five strings, including the year as text, and prints all five in
 * declaration order.
 */
package com.garsalia.smartmusik.api.entity;

public class AlbumInfo {
	public String AlbumID;
	public String Name;
	public String AlbumArt;
	public String Genre;
	public String Year;
	@Override
	public String toString() {
		return "ALBUM_INFO["+ AlbumID +", "+ Name +", "+ AlbumArt +", "+ Genre +", "+ Year +"]";
	}

}
