package com.dalritec.hookwinmerchant.model;

import org.litepal.crud.DataSupport;

/**
 * One line of the cart, kept in the local database until the order is paid or dropped. The field
 * names are the keys of the JSON list sent as "goods" when the order is paid.
 */
public class GoodsModel extends DataSupport {
	private String goods_id;
	private String name;
	private String goods_price;
	private String goods_buynum;
	private String img;

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public void setGoods_price(String goods_price) {
		this.goods_price = goods_price;
	}

	public String getGoods_buynum() {
		return goods_buynum;
	}

	public void setGoods_buynum(String goods_buynum) {
		this.goods_buynum = goods_buynum;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
