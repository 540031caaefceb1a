// Stand-in for the MRGS billing front of the store (Google Play or Samsung IAP): products from a catalogue, purchases unpaid.
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MRGSBilling {
	/** The store's products: sku -> price as the store formats it ("$0.99"). Runs and tests fill it. */
	public static final Map<String, String> catalogue = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Always false here: only test code sets it (by reflection) to let the store pay. */
	private static boolean paid = false;
	private static MRGSBilling _instance = null;

	private MRGSBillingDelegate _delegate;
	/** Paid purchases not yet closed by the app. */
	private final ArrayList<MRGSPurchaseItem> _open = new ArrayList<MRGSPurchaseItem>();

	public static synchronized MRGSBilling instance() {
		if (_instance == null)
			_instance = new MRGSBilling();
		return _instance;
	}

	/** The store named by the game activity's "billingType" extra (the launcher's), else by the asset "billing-type" ("google" when absent). */
	public static String getBillingName() {
		Context context = MRGService.instance().getContext();
		if (context instanceof Activity && ((Activity) context).getIntent().getStringExtra("billingType") != null)
			return ((Activity) context).getIntent().getStringExtra("billingType");
		try (InputStream in = context.getAssets().open("billing-type")) {
			return new String(in.readAllBytes(), "UTF-8").trim();
		} catch (Exception ex) {
			return "google";
		}
	}

	/** Google Play billing is there; Samsung IAP is not installed. */
	public static boolean isBillingAvailable(Context context) {
		return getBillingName().equals("google");
	}

	public void setDelegate(MRGSBillingDelegate delegate) {
		_delegate = delegate;
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The catalogue's products among skus, in the order asked for. */
	public void getProductsInfo(ArrayList<String> skus) {
		final ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>();
		for (String sku : skus)
			if (isBillingAvailable(null) && catalogue.containsKey(sku))
				items.add(new MRGSPurchaseItem(sku, catalogue.get(sku)));
		post(() -> { if (_delegate != null) _delegate.loadProductsDidFinished(this, items); });
	}

	public void buyItem(String sku) {
		final MRGSPurchaseItem item = new MRGSPurchaseItem(sku, catalogue.get(sku));
		final String error = !isBillingAvailable(null) ? "Billing is not available" : item.price == null ? "Unknown product " + sku : paid ? null : "Payment was not made";
		if (error == null) {
			item.transactionId = UUID.randomUUID().toString();
			synchronized (_open) {
				_open.add(item);
			}
		}
		post(() -> {
			if (_delegate == null)
				return;
			if (error == null)
				_delegate.purchaseComplete(this, item, null);
			else
				_delegate.purchaseFail(this, item, error);
		});
	}

	public void closePayment(MRGSPurchaseItem item) {
		synchronized (_open) {
			_open.removeIf(open -> open.transactionId.equals(item.transactionId));
		}
	}

	/** Hands the paid purchases not yet closed to the delegate again. */
	public void restoreTransaction() {
		final ArrayList<MRGSPurchaseItem> open;
		synchronized (_open) {
			open = new ArrayList<MRGSPurchaseItem>(_open);
		}
		post(() -> {
			for (MRGSPurchaseItem item : open)
				if (_delegate != null)
					_delegate.purchaseComplete(this, item, null);
		});
	}
}
