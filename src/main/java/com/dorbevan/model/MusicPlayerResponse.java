/*
 * Response carrying a Player as set plus its own skip_allowed_in_seconds value.
 */
package com.dorbevan.model;

public class MusicPlayerResponse extends APIResponseObject{
	private static final long serialVersionUID = 2274372045067717375L;
	public int skip_allowed_in_seconds;
	public Player set;
}
