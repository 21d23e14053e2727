/*
 * Holds one section's id, name and path plus a raw list of its links.
 */
package com.dorbevan.model;

import java.util.List;

public class SidebarSection extends BaseModelObject {
	private static final long serialVersionUID = -8908870152126013859L;
	public String id;
	public String name;
	public String path;
	public List links;
}
