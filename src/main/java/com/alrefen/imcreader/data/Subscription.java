/*
 * Maps one subscription offer to an ORMLite row holding an ID, display order, SKU, title and
 * price. The column-name constants match the sku and order strings that OrmLiteSubscriptionDAO
 * queries on, so renaming a column means changing both.
 */
package com.alrefen.imcreader.data;

import com.alrefen.imcreader.MainActivity;
import com.j256.ormlite.field.DatabaseField;

public class Subscription{
	
	public static final String FIELD_NAME_SUB_SKU = "sku";
	public static final String FIELD_NAME_SUB_ORDER = "order";
	public static final String FIELD_NAME_SUB_PRICE = "price";
	public static final String SUBSCRIBE_SKU = "com.alrefen.imcreader.data.subscription";
	/**
	 * Built from MainActivity.deviceType when the class is first initialised, so a later change to
	 * deviceType does not alter it.
	 */
	public static final String JSON_FIELD_NAME = MainActivity.deviceType + "subslist";
	/**
	 * sub_id is the primary key and is not marked generated, so the ID must be set before create.
	 */
	@DatabaseField(columnName = "sub_id", id = true)
	private Long subscriptionID;
	
	/**
	 * Lower values come first in the DAO's order-sorted lookups.
	 */
	@DatabaseField(columnName = FIELD_NAME_SUB_ORDER)
	private int subscriptionOrder;
	
	@DatabaseField(columnName = FIELD_NAME_SUB_SKU)
	private String subscriptionSku;
	
	@DatabaseField(columnName = "title")
	private String subscriptionTitle;
	
	/**
	 * Price is stored as text exactly as given, not as a number.
	 */
	@DatabaseField(columnName = FIELD_NAME_SUB_PRICE)
	private String subscriptionPrice;
	
	public Long getSubscriptionID(){
		return subscriptionID;
	}
	
	public void setSubscriptionID(Long subID){
		subscriptionID= subID;
	}
	
	public int getSubscriptionOrder(){
		return subscriptionOrder;
	}
	
	public void setSubscriptionOrder(int subOrder){
		subscriptionOrder= subOrder;
	}
	
	public String getSubscriptionSku(){
		return subscriptionSku;
	}
	
	public void setSubscriptionSku(String subSku){
		subscriptionSku= subSku;
	}
	
	public String getSubscriptionTitle(){
		return subscriptionTitle;
	}
	
	public void setSubscriptionTitle(String subTitle){
		subscriptionTitle= subTitle;
	}
	
	public String getSubscriptionPrice(){
		return subscriptionPrice;
	}
	
	public void setSubscriptionPrice(String subPrice){
		subscriptionPrice= subPrice;
	}
}
