package com.dorbevan.model.v3;

import com.dorbevan.model.BaseModelObject;

/**
 * The mix set a list of filters applies to.
 */
public class MixSet extends BaseModelObject {
	/**
	 * The class adds no state of its own. This only fixes the version of its serialized form.
	 */
	private static final long serialVersionUID = 1L;
}
