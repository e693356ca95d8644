/*
 * Builds one ShopInfo per shop element. The id, logo, title, dim, maxpage and category children go
 * to their setters as trimmed strings, and other tags are ignored.
 */
package com.ka6.xml;

import com.ka6.model.ShopInfo;

import java.util.List;

public class ShopListContentHandler extends ListContentHandler<ShopInfo> {

	public ShopListContentHandler(List<ShopInfo> infos) {
		super(infos, "shop");
	}

	ShopInfo newInfo() {
		return new ShopInfo();
	}

	void setValue(ShopInfo info, String tag, String value) {
		if ("id".equals(tag)) info.setShopid(value);
		else if ("logo".equals(tag)) info.setShoplogo(value);
		else if ("title".equals(tag)) info.setShoptitle(value);
		else if ("dim".equals(tag)) info.setDim(value);
		else if ("maxpage".equals(tag)) info.setMaxpage(value);
		else if ("category".equals(tag)) info.setCategory(value);
	}
}
