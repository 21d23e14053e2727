/*
 * Holds a cloud's tags as a raw list.
 */
package com.dorbevan.model;

import java.util.List;

public class TagCloud extends BaseModelObject {
	private static final long serialVersionUID = -2994911472307432096L;

	public List tags;
}
