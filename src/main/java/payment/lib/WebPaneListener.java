package payment.lib;

/** Receives the SDK links ("scheme:target") tapped in a web pane. */
public interface WebPaneListener {
    /**
     * Gets the whole link, such as "sdk:finish".
     */
    void onUrl(String url);
}
