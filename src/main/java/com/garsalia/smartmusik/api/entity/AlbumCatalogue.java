/*
 * Wraps a list of AlbumInfo summaries that starts empty, and prints it inside an ALBUMS label.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class AlbumCatalogue {
	public List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
	@Override
	public String toString() {
		return "ALBUMS["+ albums +"]";
	}
}
