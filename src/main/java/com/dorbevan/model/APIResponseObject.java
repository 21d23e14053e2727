/*
 * Base for API responses: status, logged_in flag and errors string, inherited by every subclass.
 */
package com.dorbevan.model;

public class APIResponseObject extends BaseModelObject {
	private static final long serialVersionUID = 5932305544122409098L;

	public String status;
	public boolean logged_in;
	public String errors;
}
