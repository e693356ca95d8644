/*
 * Holds one category's id and name, filled by CategoryContentHandler from the id and name
 * elements.
 */
package com.ka6.model;

public class Category {
	private String id;
	private String categroy_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategroy_name() {
		return categroy_name;
	}

	public void setCategroy_name(String categroy_name) {
		this.categroy_name = categroy_name;
	}
}
