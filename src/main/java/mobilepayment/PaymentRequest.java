package mobilepayment;

import android.content.Context;
import android.content.Intent;

/** A payment the app asks for; toIntent gives the intent that opens the payment screen for it. */
public class PaymentRequest {
    /**
     * Defaults: consumable, multiplier 1.0, and no icon (-1) unless a builder setter changes them.
     */
    private boolean consumable = true;
    private double creditsMultiplier = 1.0;
    private String displayString;
    private int icon = -1;
    private String priceAmount;
    private String priceCurrency;
    private String productName;
    private String serviceId;
    private String appSecret;

    /**
     * Private, so a request can only be made through PaymentRequestBuilder.
     */
    private PaymentRequest() {
    }

    public Intent toIntent(Context context) {
        Intent intent = new Intent(context, MpActivity.class);
        intent.putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId);
        intent.putExtra(MpActivity.EXTRA_IN_APP_SECRET, appSecret);
        intent.putExtra(MpActivity.EXTRA_PRODUCT_NAME, productName);
        // Product type 0 means consumable and 1 means not consumable.
        intent.putExtra(MpActivity.EXTRA_PRODUCT_TYPE, consumable ? 0 : 1);
        intent.putExtra(MpActivity.EXTRA_DISPLAY_STRING, displayString);
        intent.putExtra(MpActivity.EXTRA_CREDITS_MULT, creditsMultiplier);
        intent.putExtra(MpActivity.EXTRA_PRICE_AMOUNT, priceAmount);
        intent.putExtra(MpActivity.EXTRA_PRICE_CURRENCY, priceCurrency);
        // -1 means no icon, so the extra is left out. Any other value is sent as a resource id.
        if (icon != -1) {
            intent.putExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, icon);
        }
        return intent;
    }

    public static class PaymentRequestBuilder {
        private final PaymentRequest request = new PaymentRequest();

        public PaymentRequestBuilder setConsumable(boolean consumable) { request.consumable = consumable; return this; }
        public PaymentRequestBuilder setCreditsMultiplier(double m) { request.creditsMultiplier = m; return this; }
        public PaymentRequestBuilder setDisplayString(String s) { request.displayString = s; return this; }
        public PaymentRequestBuilder setIcon(int icon) { request.icon = icon; return this; }
        public PaymentRequestBuilder setPriceAmount(String amount) { request.priceAmount = amount; return this; }
        public PaymentRequestBuilder setPriceCurrency(String currency) { request.priceCurrency = currency; return this; }
        public PaymentRequestBuilder setProductName(String name) { request.productName = name; return this; }

        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            request.serviceId = serviceId;
            request.appSecret = appSecret;
            return this;
        }

        public PaymentRequest build() {
            // Returns the builder's own instance, so setters called after build still change that
            // request.
            return request;
        }
    }
}
