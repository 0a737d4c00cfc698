package mobilepayment;

import java.util.Date;

import mp.lib.model.PaymentMessage;

/** What the caller learns about one payment. The payment code is the request id sent with it. */
public class PaymentResponse {
    private final PaymentMessage message;

    public PaymentResponse(PaymentMessage message) {
        this.message = message;
    }

    public int getBillingStatus() { return message.getBillingStatus(); }
    public String getCreditAmount() { return message.getCreditAmount(); }
    public String getCreditName() { return message.getCreditName(); }
    /**
     * A created time of 0 gives null. Any other value is read as milliseconds since the epoch.
     */
    public Date getDate() { return message.getCreatedAt() == 0 ? null : new Date(message.getCreatedAt()); }
    public long getMessageId() { return message.getMessageId(); }
    /**
     * The payment code is the request id, not the message id.
     */
    public String getPaymentCode() { return message.getRequestId(); }
    public String getPriceAmount() { return message.getPriceAmount(); }
    public String getPriceCurrency() { return message.getPriceCurrency(); }
    public String getProductName() { return message.getProduct(); }
    public String getServiceId() { return message.getServiceId(); }
    public String getUserId() { return message.getUserId(); }
}
