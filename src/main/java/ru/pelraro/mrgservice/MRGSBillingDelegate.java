package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** What the billing tells the app: product info, finished and failed purchases. */
public interface MRGSBillingDelegate {
	void loadProductsDidFinished(MRGSBilling sender, ArrayList<MRGSPurchaseItem> products);
	void purchaseComplete(MRGSBilling sender, MRGSPurchaseItem item, String subscriptionData);
	void purchaseFail(MRGSBilling sender, MRGSPurchaseItem item, String errorMsg);
}
