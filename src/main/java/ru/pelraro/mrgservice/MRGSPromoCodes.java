/*
 * Only declares the callbacks an app implements to receive promo code results.
 */
package ru.pelraro.mrgservice;

public class MRGSPromoCodes {
	public interface MRGSPromoCodesDelegate {
		void createPromoCodeSuccessful(MRGSMap promo);
		void promoCodeFailed(String errorMessage);
		void getAllPromoCodesSuccessful(MRGSList promos);
	}
}
