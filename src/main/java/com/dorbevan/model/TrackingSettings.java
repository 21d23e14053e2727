/*
 * Holds two service on/off flags and a raw HashMap of attributes.
 */
package com.dorbevan.model;

import java.util.HashMap;

public class TrackingSettings extends BaseModelObject {
	private static final long serialVersionUID = -3699087699712296472L;
	
	public boolean flurry_enabled;
	public boolean kahuna_enabled;
	public HashMap kahuna_attributes;
}
