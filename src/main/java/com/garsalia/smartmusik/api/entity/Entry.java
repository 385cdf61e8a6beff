/*
 * Holds one sales-list entry as strings plus an int total that starts at 0; toString shows only
 * id, song, artist and album name.
 */
package com.garsalia.smartmusik.api.entity;

public class Entry {
	public int total;
	
	public String id;
	public String song;
	public String artist;
	public String id_ring;
	public String album_name;
	public String album_art;
	public String label;
	@Override
	public String toString() {
		return "ENTRY["+ id +", "+ song +", "+ artist +", "+ album_name + "]";
	}
}
