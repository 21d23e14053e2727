/*
 * Autocomplete result holding four separate raw lists: artists, users, mtags and mixes.
 */
package com.dorbevan.model;

import java.util.List;

public class AutocompleteResponse extends BaseModelObject {
	private static final long serialVersionUID = -788285848196566997L;

	public List artists;
	public List users;
	public List mtags;
	public List mixes;
}
