/*
 * Carries a coupon's logo, title and end day as plain strings through paired getters and setters,
 * with no validation.
 */
package com.ka6.model;

public class CouponInfo {
	private String Couponlogo;
	private String Coupontitle;
	/**
	 * The end day stays a raw string; no date parsing happens here.
	 */
	private String Couponendday;
	public String getCouponlogo() {
		return Couponlogo;
	}
	public void setCouponlogo(String couponlogo) {
		Couponlogo = couponlogo;
	}
	public String getCoupontitle() {
		return Coupontitle;
	}
	public void setCoupontitle(String coupontitle) {
		Coupontitle = coupontitle;
	}
	public String getCouponendday() {
		return Couponendday;
	}
	public void setCouponendday(String couponendday) {
		Couponendday = couponendday;
	}
	
	
	
	

}
