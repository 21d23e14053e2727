/*
 * Holds URLs for one avatar in four named sizes, all as strings.
 */
package com.dorbevan.model;

public class AvatarUrls extends BaseModelObject {
	private static final long serialVersionUID = -3692223299712296472L;

	public String original;
	public String max250w;
	public String sq100;
	public String sq56;
}
