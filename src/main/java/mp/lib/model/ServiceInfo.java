package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A payment service as the billing server describes it: its ids, type (0 premium SMS, 1 carrier
 * billing, 3 web widget, 4 credit card), offers, texts, timeout and, for types 1 and 4, its
 * actions. It travels between the activity and MpService as a Bundle.
 */
public class ServiceInfo {
    private final String serviceId;
    private final String appId;
    private String serviceName;
    private int serviceType;
    /**
     * 60 seconds is also the default the Bundle constructor uses when "timeout" is absent.
     */
    private int timeoutSeconds = 60;
    private int optinCount;
    private boolean virtualCredits;
    private boolean autoProcessed;
    private boolean reverseButtonOrder;
    /**
     * On unless a restored bundle says otherwise.
     */
    private boolean pendingDialogEnabled = true;
    private final Bundle texts = new Bundle();
    private final ArrayList<Offer> offers = new ArrayList<Offer>();
    /**
     * Every action ever added, in order; this list is what toBundle writes and getFirstAction
     * reads.
     */
    private final List<Action> actions = new ArrayList<Action>();
    /**
     * The queue that takeAction drains; addAction feeds both lists, so taking an action never
     * shrinks the list above.
     */
    private final LinkedList<Action> pending = new LinkedList<Action>();
    private Action cancelAction;

    public ServiceInfo(String serviceId, String appId) {
        this.serviceId = serviceId;
        this.appId = appId;
    }

    @SuppressWarnings("unchecked")
    public ServiceInfo(Context context, Bundle b) {
        // These keys must match the ones toBundle writes; renaming a key on one side loses that
        // value.
        this(b.getString("service_id"), b.getString("app_id"));
        serviceName = b.getString("service_name");
        serviceType = b.getInt("type");
        timeoutSeconds = b.getInt("timeout", 60);
        optinCount = b.getInt("optin_count");
        virtualCredits = b.getBoolean("virtual_credits");
        autoProcessed = b.getBoolean("auto_processed");
        reverseButtonOrder = b.getBoolean("reverse_button_order");
        pendingDialogEnabled = b.getBoolean("pending_dialog", true);
        // The bundle must carry "texts" and "offers", as toBundle always writes them; a missing
        // offers list makes addAll throw.
        texts.putAll(b.getBundle("texts"));
        offers.addAll((ArrayList<Offer>) b.getSerializable("offers"));
        // Actions are rebuilt in order from "action_0" on and all queued as pending again,
        // including any taken before the service was written.
        for (int i = 0; i < b.getInt("action_count"); i++) {
            // A null result is skipped by addAction.
            addAction(ActionFactory.createAction(context, this, b.getBundle("action_" + i)));
        }
        if (b.getBundle("cancel_action") != null) {
            cancelAction = ActionFactory.createAction(context, this, b.getBundle("cancel_action"));
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("service_id", serviceId);
        b.putString("app_id", appId);
        b.putString("service_name", serviceName);
        b.putInt("type", serviceType);
        b.putInt("timeout", timeoutSeconds);
        b.putInt("optin_count", optinCount);
        b.putBoolean("virtual_credits", virtualCredits);
        b.putBoolean("auto_processed", autoProcessed);
        b.putBoolean("reverse_button_order", reverseButtonOrder);
        b.putBoolean("pending_dialog", pendingDialogEnabled);
        b.putBundle("texts", texts);
        b.putSerializable("offers", offers);
        // Only the full action list is written, not the pending queue.
        b.putInt("action_count", actions.size());
        for (int i = 0; i < actions.size(); i++) {
            b.putBundle("action_" + i, actions.get(i).getBundle());
        }
        if (cancelAction != null) {
            b.putBundle("cancel_action", cancelAction.getBundle());
        }
        return b;
    }

    public void setServiceName(String name) { serviceName = name; }
    public void setServiceType(int type) { serviceType = type; }
    public void setTimeoutSeconds(int seconds) { timeoutSeconds = seconds; }
    public void setOptinCount(int count) { optinCount = count; }
    public void setVirtualCredits(boolean on) { virtualCredits = on; }
    public void setAutoProcessed(boolean on) { autoProcessed = on; }
    public void setReverseButtonOrder(boolean on) { reverseButtonOrder = on; }
    public void setPendingDialogEnabled(boolean on) { pendingDialogEnabled = on; }
    public void setText(String name, String text) { texts.putString(name, text); }
    public void setCancelAction(Action action) { cancelAction = action; }

    /** Appends an action to the list that the payment walks through. */
    public void addAction(Action action) {
        // A null is ignored, so parse results can be passed in unchecked.
        if (action != null) {
            actions.add(action);
            pending.add(action);
        }
    }

    public void addOffer(Offer offer) { offers.add(offer); }

    public String getServiceId() { return serviceId; }
    public String getAppId() { return appId; }
    public String getServiceName() { return serviceName; }
    public int getServiceType() { return serviceType; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public int getOptinCount() { return optinCount; }
    public boolean isVirtualCredits() { return virtualCredits; }
    public boolean isAutoProcessed() { return autoProcessed; }
    public boolean isReverseButtonOrder() { return reverseButtonOrder; }
    public boolean isPendingDialogEnabled() { return pendingDialogEnabled; }
    public int getOfferCount() { return offers.size(); }
    public Offer getOffer(int i) { return offers.get(i); }

    /**
     * The first action added, not the next pending one.
     */
    public Action getFirstAction() { return actions.isEmpty() ? null : actions.get(0); }
    public Action getCancelAction() { return cancelAction; }
    /**
     * Returns null once the queue is empty.
     */
    public synchronized Action takeAction() { return pending.poll(); }
    public synchronized int getPendingCount() { return pending.size(); }

    /**
     * Each text getter returns null when the server sent no such text.
     */
    public String getPendingMessage() { return texts.getString("pending_message"); }
    public String getPendingFallbackMessage() { return texts.getString("pending_fallback_message"); }
    public String getPrimaryBody() { return texts.getString("primary_body"); }
    public String getFallbackBody() { return texts.getString("fallback_body"); }
    public String getTerms() { return texts.getString("terms"); }
    public String getEnglishTerms() { return texts.getString("english_terms"); }
    public String getPayTitle() { return texts.getString("pay_title"); }
    public String getEnglishPayTitle() { return texts.getString("english_pay_title"); }
    public String getVatInfo() { return texts.getString("vat_info"); }
    public String getAltButtonText() { return texts.getString("alt_button_text"); }
    public String getConfirmationText() { return texts.getString("confirmation_text"); }
    public String getConfirmationTitle() { return texts.getString("confirmation_title"); }
    public String getFooterText() { return texts.getString("footer_text"); }
    public String getFooterUrl() { return texts.getString("footer_url"); }
    public String getFooterHtml() { return texts.getString("footer_html"); }
}
