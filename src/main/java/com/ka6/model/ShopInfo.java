/*
 * Carries one shop's id, logo, title, Dim, Maxpage and category as strings through paired getters
 * and setters, none of which validate or convert values.
 */
package com.ka6.model;

public class ShopInfo {
	//정보보기에서 필요한 내용
	
	private String Shopid;	
	private String Shoplogo;
	private String Shoptitle;
	private String Dim;
	private String Maxpage;
	/**
	 * This field is lower-case unlike its siblings, so its setter needs this. to avoid assigning
	 * the parameter to itself.
	 */
	private String category;
	
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getMaxpage() {
		return Maxpage;
	}
	public void setMaxpage(String maxpage) {
		Maxpage = maxpage;
	}
	public String getDim() {
		return Dim;
	}
	public void setDim(String dim) {
		Dim = dim;
	}
	public String getShopid() {
		return Shopid;
	}
	public void setShopid(String shopid) {
		Shopid = shopid;
	}

	public String getShoplogo() {
		return Shoplogo;
	}
	public void setShoplogo(String shoplogo) {
		Shoplogo = shoplogo;
	}
	public String getShoptitle() {
		return Shoptitle;
	}
	public void setShoptitle(String shoptitle) {
		Shoptitle = shoptitle;
	}
	@Override
	public String toString() {
		// Category is left out, so two shops that differ only in category print alike.
		return "ShopInfo [Shopid=" + Shopid + ", Shoplogo=" + Shoplogo
				+ ", Shoptitle=" + Shoptitle + ", Dim=" + Dim + ", Maxpage="
				+ Maxpage + "]";
	}

	
		
	
	
}
