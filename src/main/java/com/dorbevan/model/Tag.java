/*
 * Holds a single tag name.
 */
package com.dorbevan.model;

public class Tag extends BaseModelObject {
	private static final long serialVersionUID = -9056312996012732760L;

	public String name;

	/**
	 * Declaring this constructor removes the implicit no-argument one, so every Tag is built with
	 * a name.
	 */
	public Tag(String name) {
		this.name = name;
	}
}
