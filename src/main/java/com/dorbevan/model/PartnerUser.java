/*
 * Holds a partner user's id and name.
 */
package com.dorbevan.model;

public class PartnerUser extends BaseModelObject {
	private static final long serialVersionUID = 5932305544192339098L;
	public String id;
    public String name;
}
