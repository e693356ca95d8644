/*
 * Turns each category element into a Category whose id and name come from child elements of those
 * names. Any other tag is ignored.
 */
package com.ka6.xml;

import com.ka6.model.Category;

import java.util.List;

public class CategoryContentHandler extends ListContentHandler<Category> {

	public CategoryContentHandler(List<Category> infos) {
		super(infos, "category");
	}

	Category newInfo() {
		return new Category();
	}

	void setValue(Category info, String tag, String value) {
		if ("id".equals(tag)) info.setId(value);
		else if ("name".equals(tag)) info.setCategroy_name(value);
	}
}
