/*
 * Root of the model types; because it implements Serializable, every subclass is serializable too.
 */
package com.dorbevan.model;

import java.io.Serializable;

public class BaseModelObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
