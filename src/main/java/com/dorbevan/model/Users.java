/*
 * Response carrying a page of users as a raw list together with its Pagination.
 */
package com.dorbevan.model;

import java.util.List;

public class Users extends APIResponseObject {
	private static final long serialVersionUID = -4481150101497802071L;
    public List users;
    public Pagination pagination;
}
