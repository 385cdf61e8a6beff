/*
 * Wraps a list of full Album objects that starts empty, and prints it inside a CATALOGUE label.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class Catalogue {
	public List<Album> albums = new ArrayList<Album>();
	@Override
	public String toString() {
		return "CATALOGUE["+ albums +"]";
	}
}
