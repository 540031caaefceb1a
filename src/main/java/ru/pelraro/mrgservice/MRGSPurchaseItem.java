package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store (sku, price as the store formats it) and, once bought, its transaction. */
public class MRGSPurchaseItem {
	public String sku;
	public String price;
	public String transactionId;

	public MRGSPurchaseItem(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public JSONObject toJSON() {
		try {
			return new JSONObject().put("sku", sku).put("price", price).putOpt("transactionId", transactionId);
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static MRGSPurchaseItem fromJSON(JSONObject json) throws JSONException {
		MRGSPurchaseItem item = new MRGSPurchaseItem(json.getString("sku"), json.optString("price", null));
		item.transactionId = json.optString("transactionId", null);
		return item;
	}
}
