/*
 * Wraps a list of plain artist name strings that starts empty, and prints it labelled ARTIST.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class ArtistCatalogue {
	public List<String> artists = new ArrayList<String>();
	@Override
	public String toString() {
		return "ARTIST["+ artists +"]";
	}
}
