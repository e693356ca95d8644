/*
 * Builds one CouponInfo per coupon element. The trimmed text of its logo, title and endday
 * children goes to the matching setters, and other child tags are ignored.
 */
package com.ka6.xml;

import com.ka6.model.CouponInfo;

import java.util.List;

public class CouponListContentHandler extends ListContentHandler<CouponInfo> {

	public CouponListContentHandler(List<CouponInfo> infos) {
		super(infos, "coupon");
	}

	CouponInfo newInfo() {
		return new CouponInfo();
	}

	void setValue(CouponInfo info, String tag, String value) {
		if ("logo".equals(tag)) info.setCouponlogo(value);
		else if ("title".equals(tag)) info.setCoupontitle(value);
		else if ("endday".equals(tag)) info.setCouponendday(value);
	}
}
