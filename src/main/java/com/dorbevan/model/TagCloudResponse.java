/*
 * Response wrapping one TagCloud alongside the inherited status fields.
 */
package com.dorbevan.model;

public class TagCloudResponse extends APIResponseObject{
	private static final long serialVersionUID = 2570339695556024609L;
	public TagCloud tag_cloud;
}
