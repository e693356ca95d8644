/*
 * Holds the logo text of one new-coupon record read from XML.
 */
package com.ka6.model;

public class CouponNewinfo {
	private String logo;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
}
