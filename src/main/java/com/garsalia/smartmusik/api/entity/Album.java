/*
 * Holds one album's id, name and TrackAlbum list; toString prints the name first, then the id,
 * then the tracks.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class Album {
	public String id;
	public String name;
	public List<TrackAlbum> tracks = new ArrayList<TrackAlbum>();
	@Override
	public String toString() {
		return "ALBUM["+ name +", "+ id +", "+ tracks+ "]";
	}

}
