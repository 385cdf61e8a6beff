/*
 * Wraps a list of Entry records that starts empty, and prints it inside a TOP_SALES label.
 */
package com.garsalia.smartmusik.api.entity;

import java.util.ArrayList;
import java.util.List;

public class TopSales {
	public List<Entry> entries = new ArrayList<Entry>();
	@Override
	public String toString() {
		return "TOP_SALES["+ entries +"]";
	}

}
