/*
 * Response carrying a page of tracks together with its Pagination.
 */
package com.dorbevan.model;

import java.util.ArrayList;
import java.util.List;

public class Tracks extends APIResponseObject {
	private static final long serialVersionUID = 5732909081139445254L;

	/**
	 * Starts as an empty list, so it is non-null unless something assigns null.
	 */
	public List tracks = new ArrayList();
	public Pagination pagination;
}
