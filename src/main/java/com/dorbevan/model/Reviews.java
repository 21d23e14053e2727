/*
 * Response carrying a page of reviews as a raw list together with its Pagination.
 */
package com.dorbevan.model;

import java.util.List;

public class Reviews extends APIResponseObject {
	private static final long serialVersionUID = -746647279824852327L;
	public Pagination pagination;
	public List reviews;
}
