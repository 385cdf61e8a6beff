/*
 * Holds a single artist name string and prints it with a label.
 */
package com.garsalia.smartmusik.api.entity;

public class Artist {
	public String Artist;
	@Override
	public String toString() {
		return "Artist["+ Artist +"]";
	}
}
