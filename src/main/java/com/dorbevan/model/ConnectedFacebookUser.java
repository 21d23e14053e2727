/*
 * Holds a connected user's id and five boolean flags for permissions and for which activities get
 * posted.
 */
package com.dorbevan.model;

public class ConnectedFacebookUser extends BaseModelObject {
	private static final long serialVersionUID = -3692223299712946472L;
	public String id;
	public boolean explicitly_set_permissions;
	public boolean granted_publish_actions;
	public boolean post_listens;
	public boolean post_favs;
	public boolean post_likes;
}
