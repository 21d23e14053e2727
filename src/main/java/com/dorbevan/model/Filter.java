/*
 * Holds one filter's name and the name of its category.
 */
package com.dorbevan.model;

public class Filter extends BaseModelObject {
	private static final long serialVersionUID = -3114121773760571105L;
	public String name;
	public String category_name;
}
