/*
 * Plain holder of a status, a description and a URI string, with no behaviour.
 */
package com.garsalia.smartmusik.api.entity;

public class Response {

	public String status;
	public String desc;
	public String uri;
}
