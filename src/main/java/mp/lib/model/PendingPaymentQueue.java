/*
 * Keeps an index of pending payments in a private preferences file, so that incoming confirmation,
 * failure and opt-in codes can be matched to database rows. rebuildQueue rewrites the index from
 * the messages with status 1. For each row it stores the id, payment code, reference code, opt-in
 * MT pattern, and confirm and failed patterns under keys suffixed by the row's position.
 * markConfirmed, markFailed and recordOptIn look a code up in one of these lists, load the row by
 * the id at the same position, and update and save it. The index is a snapshot that changes only
 * when rebuildQueue runs.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import payment.lib.Logger;
import payment.lib.PaymentStore;
import payment.lib.PrefsUtils;

public class PendingPaymentQueue {

  private Context context;
  // queue is stored in preferences:
  // count = number of messages
  // id0 = first message id
  // confirm0 = first message payment code
  // error0 = first message reference code
  // optin0, confirm_pattern0, failed_pattern0, etc..
  // id1, confirm1

  public PendingPaymentQueue(Context ctx) {
    this.context = ctx;
  }

  public int getPendingCount() {
    SharedPreferences p = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING",
        0);
    return p.getInt("count", 0);
  }

  public String[] getConfirmCodes() {
    return getPendingCodes("confirm");
  }

  public String[] getErrorCodes() {
    return getPendingCodes("error");
  }

  public String[] getConfirmPatterns() {
    return getPendingCodes("confirm_pattern");
  }

  public String[] getFailedPatterns() {
    return getPendingCodes("failed_pattern");
  }

  public String[] getOptinCodes() {
    return getPendingCodes("optin");
  }

  /**
   * code is compared with the stored opt-in entries, which hold each message's MT pattern, so it
   * must equal one exactly. An empty or unknown code is ignored.
   */
  public void recordOptIn(String code, String receivedMt) {
    PaymentMessage msg = findPaymentByCode(code, "optin");
    if (msg == null) {
      return;
    }
    // Sends the opt-in reply only when the message's opt-in status is 1 or 3, and the save that
    // follows persists the resulting status 2.
    msg.processMoMessage(receivedMt);
    SQLiteDatabase db = PaymentStore.getInstance(context.getApplicationContext()).getDatabase();
    msg.save(db);
    PaymentStore.getInstance(context).close();
  }

  /**
   * A payment code found in the confirm list sets status 2, then saves and broadcasts. An empty or
   * unknown code does nothing.
   */
  public void markConfirmed(String code) {
    PaymentMessage msg = findPaymentByCode(code, "confirm");
    updateStatus(msg, 2);
  }

  /**
   * Works like markConfirmed, but matches against reference codes and sets status 3.
   */
  public void markFailed(String code) {
    PaymentMessage msg = findPaymentByCode(code, "error");
    updateStatus(msg, 3);
  }

  /**
   * The array has one slot per indexed entry. A slot is null when its stored id no longer has a
   * row.
   */
  public PaymentMessage[] getPendingPayments() {
    SharedPreferences p = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", 0);
    int count = p.getInt("count", 0);
    PaymentMessage[] messages = new PaymentMessage[count];
    if (count > 0) {
      SQLiteDatabase db = PaymentStore.getInstance(context.getApplicationContext()).getDatabase();
      for (int i = 0; i < count; i++) {
        long messageId = p.getLong("id" + i, -1);
        messages[i] = PaymentMessage.findById(db, messageId);
      }
      PaymentStore.getInstance(context).close();
    }
    return messages;
  }

  /**
   * Reads the status 1 rows, closes the store, then replaces the whole index. clear drops the
   * entries of earlier rebuilds beyond the new count. Payments confirmed or failed later stay
   * listed until the next rebuild.
   */
  public void rebuildQueue() {
    SQLiteDatabase db = PaymentStore.getInstance(context.getApplicationContext()).getDatabase();
    List list = PaymentMessage.findPending(db);
    Logger.debug.debug("Rebuilding PendingPaymentQueue - " + list.size() + " payments pending.");
    PaymentStore.getInstance(context.getApplicationContext()).close();
    SharedPreferences settings = context
        .getSharedPreferences("com.fortumo.android.PREFS_PENDING", 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.clear();
    editor.putInt("count", list.size());
    for (int i = 0; i < list.size(); i++) {
      PaymentMessage msg = (PaymentMessage) list.get(i);
      editor.putLong("id" + i, msg.getMessageId());
      editor.putString("confirm" + i, msg.getPaymentCode());
      editor.putString("error" + i, msg.getReferenceCode());
      editor.putString("optin" + i, msg.getOptinMtPattern());
      editor.putString("confirm_pattern" + i, msg.getConfirmPattern());
      editor.putString("failed_pattern" + i, msg.getFailedPattern());
    }
    PrefsUtils.apply(editor);
  }

  /**
   * Returns one value per position up to count. A missing key gives null, as for a message without
   * an opt-in MT pattern.
   */
  private String[] getPendingCodes(String key) {
    SharedPreferences settings = context
        .getSharedPreferences("com.fortumo.android.PREFS_PENDING", 0);
    int count = settings.getInt("count", 0);
    String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = settings.getString(key + i, null);
    }
    return result;
  }

  /**
   * A null message does nothing. The new status is saved first and then broadcast. Because msg was
   * just loaded from the database, its broadcast guard starts at -1, so the broadcast is sent even
   * if the status has not changed.
   */
  private void updateStatus(PaymentMessage msg, int newStatus) {
    if (msg != null) {
      Logger.debug.debug("Payment #" + msg.getMessageId() + " status changed to " + newStatus);
      SQLiteDatabase db = PaymentStore.getInstance(context.getApplicationContext()).getDatabase();
      msg.setBillingStatus(newStatus);
      msg.save(db);
      msg.broadcastStatus(context);
      PaymentStore.getInstance(context.getApplicationContext()).close();
    }
  }

  /**
   * Returns the row at the first position whose stored code equals code exactly. Codes have only
   * five digits, so two pending payments can share one, and the lower position then wins. The
   * result is null when no code matches or when the id at that position has no row.
   */
  private PaymentMessage findPaymentByCode(String code, String key) {
    if (TextUtils.isEmpty(code)) {
      return null;
    }
    String[] codes = getPendingCodes(key);
    int index = -1;
    for (int i = 0; i < codes.length; i++) {
      if (code.equals(codes[i])) {
        index = i;
        break;
      }
    }
    if (index < 0) {
      return null;
    } else {
      SharedPreferences p = context
          .getSharedPreferences("com.fortumo.android.PREFS_PENDING", 0);
      long messageId = p.getLong("id" + index, -1);
      SQLiteDatabase db = PaymentStore.getInstance(context.getApplicationContext()).getDatabase();
      PaymentMessage result = PaymentMessage.findById(db, messageId);
      PaymentStore.getInstance(context).close();
      return result;
    }
  }

}
