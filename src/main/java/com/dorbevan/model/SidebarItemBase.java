/*
 * Response-derived item with identifiers, two path strings, a display name and two type strings.
 */
package com.dorbevan.model;

public class SidebarItemBase extends APIResponseObject {
	private static final long serialVersionUID = -7560318045880526725L;
	public String id;
	public String path;
	public String web_path;
	public String name;
	public String smart_type;
	public String type;
}
