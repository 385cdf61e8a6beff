/*
 * Wraps a TrackAlbum list that starts empty, and prints it inside a TRACKS label.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class AlbumTracks {
	public List<TrackAlbum> tracks = new ArrayList<TrackAlbum>();
	@Override
	public String toString() {
		return "TRACKS["+ tracks +"]";
	}
}
