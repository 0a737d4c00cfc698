/*
 * Turns a billing result into the outcome of the payment activity. A null result or
 * MESSAGE_STATUS_NOT_SENT cancels the payment. Any other status fills a result intent with the
 * message fields and sets it as the activity result, then may show a toast or a dialog chosen by
 * the status. It then tears the activity down and, at the end, finishes it unless the status is
 * pending or failed. Both fields are set once in the constructor and read when run is called.
 */
package mobilepayment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import payment.lib.Localizer;
import mp.lib.model.PaymentMessage;

class PaymentResultRunnable implements Runnable
{

    final MpActivity activity;

    final PaymentMessage result;

    PaymentResultRunnable(MpActivity activity, PaymentMessage paymentResult)
    {

        this.activity = activity;
        result = paymentResult;
    }

    @Override
    public void run()
    {
        // A null result is mapped to NOT_SENT, so the default branch, which reads result fields,
        // only runs with a non-null result.
        int billStatus = result == null ? MpUtils.MESSAGE_STATUS_NOT_SENT : result.getBillingStatus();
        switch (billStatus) {
            // Message related to billing was cancelled.
            case MpUtils.MESSAGE_STATUS_NOT_SENT:
                activity.cancelPayment();
                break;

            // Any other status is reported back to the caller.
            default:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("com.fortumo.android.result.SERVICE_ID", result.getServiceId());
                resultIntent.putExtra("com.fortumo.android.result.BILLINGSTATUS", billStatus);
                resultIntent.putExtra("com.fortumo.android.result.MESSAGEID", result.getMessageId());
                resultIntent.putExtra("com.fortumo.android.result.PRODUCT_NAME", result.getProduct());
                resultIntent.putExtra("com.fortumo.android.result.USER_ID", result.getUserId());
                resultIntent.putExtra("com.fortumo.android.result.PAYMENT_CODE", result.getRequestId());
                // Price extras are added only for a billed message with a known service, and
                // credit extras only when that service also uses virtual credits; a pending result
                // carries just the six base extras.
                if ((activity.service != null) && (billStatus == MpUtils.MESSAGE_STATUS_BILLED)) {
                    resultIntent.putExtra("com.fortumo.android.result.PRICE_CURRENCY", result.getPriceCurrency());
                    resultIntent.putExtra("com.fortumo.android.result.PRICE_AMOUNT", result.getPriceAmount());
                    if (activity.service.isVirtualCredits()) {
                        resultIntent.putExtra("com.fortumo.android.result.CREDIT_NAME", result.getCreditName());
                        resultIntent.putExtra("com.fortumo.android.result.CREDIT_AMOUNT", result.getCreditAmount());
                    }
                }
                // RESULT_OK is set for every nonzero status, including status 3.
                activity.setResult(Activity.RESULT_OK, resultIntent);

                String toast = null;
                // Services of type 4 skip this whole switch, so they get no toast and no pending
                // or failure dialog.
                if (activity.service == null || activity.service.getServiceType() != 4) {
                    switch (billStatus) {
                        // Message was consumed by the billing system.
                        case MpUtils.MESSAGE_STATUS_BILLED:
                            if (activity.service != null) {
                                String creditAmountAndName;
                                // For example, amount 0.99 and currency EUR give "0.99 EUR".
                                String priceAmountAndCurrency = result.getPriceAmount() + " " + result.getPriceCurrency();
                                // The caller's display string is the default product label; for a
                                // virtual-credit service it is replaced by amount and name, such
                                // as 100 and coins giving "100 coins". If the label ends up empty,
                                // the shorter success message with only the price is used.
                                creditAmountAndName = activity.getIntent().getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
                                if (activity.service.isVirtualCredits()) {
                                    creditAmountAndName = result.getCreditAmount() + " " + result.getCreditName();
                                }
                                if (!TextUtils.isEmpty(creditAmountAndName)) {
                                    toast =
                                            String.format(Localizer.getString(activity, "payment_success_product", new String[]{priceAmountAndCurrency, creditAmountAndName}),
                                                    new Object[]{priceAmountAndCurrency, creditAmountAndName});
                                } else {
                                    toast = String.format(Localizer.getString(activity, "payment_success",
                                            new String[0]), new Object[]{priceAmountAndCurrency});
                                }
                            } else {
                                // A billed status without a known service uses the
                                // already-purchased message instead of a price.
                                toast = Localizer.getString(activity, "nonconsumable_already_purchased", new String[0]);
                            }
                            break;
                        // Message was acknowledged by the billing system, but waiting for final delivery.
                        case MpUtils.MESSAGE_STATUS_PENDING:
                            // A missing service counts as having the pending dialog enabled; with
                            // the dialog turned off, the activity is finished here.
                            if (activity.service == null || activity.service.isPendingDialogEnabled()) {
                                activity.showDialog(MpActivity.DIALOG_BRIEFPAY);
                            } else {
                                activity.finish();
                            }
                            break;

                        // Failed to issue a premium service message.
                        case MpUtils.MESSAGE_STATUS_FAILED:
                            activity.showDialog(MpActivity.DIALOG_PAYMENT_FAILED);
                            break;
                    }
                }
                if (toast != null) {
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }
                // tearDown runs for every status that reaches this branch. Pending and failed
                // results skip the final finish, leaving DIALOG_BRIEFPAY or DIALOG_PAYMENT_FAILED
                // open; a pending result with the dialog off was already finished above.
                activity.tearDown();
                if (billStatus != MpUtils.MESSAGE_STATUS_PENDING && billStatus != MpUtils.MESSAGE_STATUS_FAILED) {
                    activity.finish();
                }
        }
    }
}
