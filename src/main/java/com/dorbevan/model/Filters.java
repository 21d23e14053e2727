/*
 * Response carrying a raw list of filters together with the MixSet they apply to.
 */
package com.dorbevan.model;

import com.dorbevan.model.v3.MixSet;

import java.util.List;

public class Filters extends APIResponseObject{
	private static final long serialVersionUID = 6032581530300777108L;
	public List filters;
	public MixSet mix_set;
}
