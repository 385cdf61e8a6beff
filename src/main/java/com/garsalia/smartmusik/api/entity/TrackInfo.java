/*
 * Holds track metadata as fourteen snake_case strings, with no behaviour beyond toString.
 */
package com.garsalia.smartmusik.api.entity;

public class TrackInfo {
	public String track_id;
	public String track_name;
	public String artist;
	public String idring;
	public String album_name;
	public String album_id;
	public String preview;
	public String album_art;
	public String content_type;
	public String year;
	public String genre;
	public String composer;
	public String label;
	public String publisher;
	/**
	 * Places idring and artist before track_name, so the printed order differs from the
	 * declaration order.
	 */
	@Override
	public String toString() {
		return "TRACK_INFO["+track_id +", "+ idring +", "+ artist +", "+ track_name +", "+ album_name +", "+ album_id +", "+ preview +", "+ album_art +", "+ content_type +", "+ year +", "+ genre +", "+ composer +", "+ label +", "+ publisher +"]";
	}
	
}
