package payment.lib;

/** The American Express grouping of a card number, used while the digits typed are an Amex number's start. */
class CardGroupRule extends SeparatorFormatWatcher.Mask {
    final PaymentDialog controller;

    CardGroupRule(PaymentDialog controller, int[] groupSizes) {
        super(groupSizes);
        this.controller = controller;
    }

    @Override
    public boolean accepts(String text) {
        // Spaces are dropped so an already grouped number still matches on its first two digits,
        // 34 or 37.
        String digits = text.replace(" ", "");
        return digits.startsWith("34") || digits.startsWith("37");
    }
}
