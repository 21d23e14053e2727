/*
 * Holds paging state: the current and next page numbers, total pages and entries, and a path to
 * the next page.
 */
package com.dorbevan.model;

public class Pagination extends BaseModelObject {
	private static final long serialVersionUID = -3117712742067551116L;
	public int current_page;
	public int next_page;
	public int total_pages;
	public int total_entries;
	public String next_page_path;
}
