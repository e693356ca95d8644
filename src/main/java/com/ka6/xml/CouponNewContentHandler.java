/*
 * Builds one CouponNewinfo per coupon element. Only the text of its logo child is kept, and every
 * other child is ignored.
 */
package com.ka6.xml;

import com.ka6.model.CouponNewinfo;

import java.util.List;

public class CouponNewContentHandler extends ListContentHandler<CouponNewinfo> {

	public CouponNewContentHandler(List<CouponNewinfo> infos) {
		super(infos, "coupon");
	}

	CouponNewinfo newInfo() {
		return new CouponNewinfo();
	}

	void setValue(CouponNewinfo info, String tag, String value) {
		if ("logo".equals(tag)) info.setLogo(value);
	}
}
