/*
 * Plain holder of artist profile data: name, links, biography text, location, active years and a
 * social handle, all as strings.
 */
package com.dorbevan.model;

public class ArtistDetails extends BaseModelObject {
	private static final long serialVersionUID = -307107100833761558L;

	public String name;
	public String url;
	public String bio_intro;
	public String imgix_url;
	public String location;
	public String bio_url;
	public String official_url;
	public String years_active;
	public String twitter_username;
}
