/*
 * Holds player state: end and last-track flags, skip permission with its delay, and the current
 * and next Track.
 */
package com.dorbevan.model;

import java.io.Serializable;

public class Player extends BaseModelObject implements Serializable {
	public boolean at_end;
	public boolean at_last_track;
	public boolean skip_allowed;
	/**
	 * MusicPlayerResponse carries a field with the same name, so the two values can differ.
	 */
	public int skip_allowed_in_seconds;
	public Track track;
	public Track next_track;

	private static final long serialVersionUID = -1847149742197752699L;
}
