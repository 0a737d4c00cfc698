/*
 * Represents one payment attempt as a row of the local "messages" table. A Builder fills it from a
 * service and an offer, save inserts or updates it, and the static finders rebuild instances from
 * query results. Its billing status is changed through applyStatusText or setBillingStatus, and
 * broadcastStatus announces each new value once per instance as an ordered broadcast.
 * processMoMessage completes an SMS opt-in by sending a reply keyword. getPaymentCode and
 * getReferenceCode hash the identifying fields into five-digit codes, which PendingPaymentQueue
 * stores to match incoming confirmations and failures.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mobilepayment.MpUtils;
import mobilepayment.PaymentResponse;
import payment.lib.Encoder;
import payment.lib.Logger;
import payment.lib.ProductCodec;
import payment.lib.SmsSender;
import payment.lib.TelephonyInfo;

public class PaymentMessage {

  /**
   * Modulus that reduces payment and reference codes to at most five digits.
   */
  public static final BigInteger MODULUS = new BigInteger("100000");

  /**
   * -1 marks an instance that has no row yet. isPersisted and save rely on this value, and a
   * failed insert leaves it at -1.
   */
  private long messageId = -1;
  /*
   * unique ID of the payment
   */
  private String requestId;
  private String serviceId = null;
  private String appId = null;
  private String userId = null;
  private String shortcode = null;
  private String keyword = null;
  private String pricecode = null;
  private String product = null;
  private String serviceName = null;
  /**
   * Stays 0 until it is set. findPending treats 1 as awaiting confirmation, and applyStatusText
   * maps CONFIRMED to 2 and BILLFAIL to 3, after which it refuses further changes.
   */
  private int billingStatus = 0;
  /**
   * The builder sets 1, or 3 when the offer's opt-in is already confirmed, and processMoMessage
   * moves either value to 2 after replying. The value stays 0 when the offer lacks complete opt-in
   * settings.
   */
  private int optinStatus = 0;
  private String optinKeyword = null;
  private String optinShortcode = null;
  private long createdAt = 0;
  private long updatedAt = 0;
  private int productType = 0;
  private String optinMtPattern = null;
  private String optinMoPattern = null;
  private String creditName;
  private String creditAmount;
  private String priceCurrency;
  private String priceAmount;
  private String confirmPattern;
  private String failedPattern;
  private String sku = null;
  /**
   * Copied from the offer only when its credit is multiplied, and describeWith reports any value
   * other than 1.0. It is neither saved nor read back, so instances built by query always have
   * 1.0.
   */
  private double multiplier = 1.0;
  // synchronization lock for broadcasting
  private Object lock = new Object();
  /**
   * Kept in memory only. -1 differs from every status the shown code assigns, so the first
   * broadcastStatus call on an instance always sends. Every instance loaded from the database
   * starts again at -1.
   */
  private int lastBroadcastStatus = -1;

  /**
   * Mutates a single PaymentMessage and hands it out from build. withOffer and withOfferIndex read
   * the ServiceInfo, so they need the ServiceInfo constructor; with the other constructor, source
   * stays null.
   */
  public static class Builder {

    private PaymentMessage message;
    private ServiceInfo source;

    /**
     * With no service to read from, keyword and shortcode start as the placeholder "unknown".
     */
    public Builder(String serviceId, String appKey, long timestamp) {
      message = new PaymentMessage();
      message.createdAt = timestamp;
      message.serviceId = serviceId;
      message.appId = appKey;
      message.keyword = "unknown";
      message.shortcode = "unknown";
    }

    public Builder(ServiceInfo source) {
      this.source = source;
      message = new PaymentMessage();
      message.createdAt = System.currentTimeMillis();
      message.serviceId = source.getServiceId();
      message.serviceName = source.getServiceName();
      message.appId = source.getAppId();
      // Only service type 0 leaves keyword and shortcode null here, so that withOffer can fill
      // them from the offer. Other types use "unknown".
      if (source.getServiceType() != 0) {
        message.keyword = "unknown";
        message.shortcode = "unknown";
      }
    }

    /**
     * Stores the product encoded by ProductCodec, so findByProduct can compare it against the
     * encoded column. Only types 0 and 1 are accepted; any other value throws
     * IllegalArgumentException.
     */
    public Builder withProduct(String productName, int productType) {
      message.product = ProductCodec.encode(productName);
      if ((productType != 0) && (productType != 1)) {
        throw new IllegalArgumentException("wrong product type");
      }
      message.productType = productType;
      return this;

    }

    /**
     * Copies the price, credit and pattern data from the offer, taking keyword and shortcode from
     * the offer only for service type 0. creditAmount arrives already scaled, and the multiplier
     * is kept only for describeWith.
     */
    public Builder withOffer(Offer offer) {
      if (source.getServiceType() != 0) {
        message.keyword = "unknown";
        message.shortcode = "unknown";
      } else {
        message.keyword = offer.getKeyword();
        message.shortcode = offer.getShortcode();
      }
      message.pricecode = offer.getPricecode();
      message.priceAmount = offer.getPriceAmount();
      message.priceCurrency = offer.getPriceCurrency();
      message.creditAmount = offer.getCreditAmount();
      if (offer.isCreditMultiplied()) {
        message.multiplier = offer.getMultiplier();
      }
      message.creditName = offer.getCreditName();
      message.confirmPattern = offer.getConfirmPattern();
      message.failedPattern = offer.getFailedPattern();
      // Opt-in is set up only when the keyword, MT pattern and shortcode are all non-empty.
      // Otherwise the opt-in fields stay null and optinStatus stays 0. The MO pattern may be empty
      // even when opt-in is used.
      boolean useOptin = !TextUtils.isEmpty(offer.getOptinKeyword()) && !TextUtils
          .isEmpty(offer.getOptinMtPattern()) && !TextUtils.isEmpty(offer.getOptinShortcode());
      if (useOptin) {
        message.optinKeyword = offer.getOptinKeyword();
        message.optinShortcode = offer.getOptinShortcode();
        message.optinMtPattern = offer.getOptinMtPattern();
        message.optinMoPattern = offer.getOptinMoPattern();
        if (offer.isOptinConfirmed()) {
          message.optinStatus = 3;
        } else {
          message.optinStatus = 1;
        }
      }

      return this;
    }

    public Builder withOfferIndex(int i) {
      Offer offer = source.getOffer(i);
      return withOffer(offer);
    }

    public Builder withUserId(String userID) {
      message.userId = userID;
      return this;
    }

    /**
     * A null argument keeps the value already set, so this can override just the amount or just
     * the currency after withOffer.
     */
    public Builder withPrice(String amount, String currency) {
      if (amount != null) {
        message.priceAmount = amount;
      }
      if (currency != null) {
        message.priceCurrency = currency;
      }
      return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so later builder calls keep changing
     * it.
     */
    public PaymentMessage build() {
      return message;
    }

    /**
     * Unlike withPrice, a null argument here overwrites the existing value.
     */
    public Builder withPriceCreditAndSku(String priceAmount, String priceCurrency,
        String creditAmount,
        String creditName, String sku) {
      message.sku = sku;
      message.priceAmount = priceAmount;
      message.priceCurrency = priceCurrency;
      message.creditAmount = creditAmount;
      message.creditName = creditName;
      return this;
    }
  }

  /**
   * Checks serviceId, appId and userId in that order. At the first one that is null or empty, it
   * logs and returns false.
   */
  public boolean isValid() {
    if (TextUtils.isEmpty(serviceId)) {
      Logger.warn("serviceId missing from Message");
      return false;
    }
    if (TextUtils.isEmpty(appId)) {
      Logger.warn("inAppSecret missing from Message");
      return false;
    }
    if (TextUtils.isEmpty(userId)) {
      Logger.warn("userId missing from Message");
      return false;
    }
    return true;
  }

  public long getMessageId() {
    return messageId;
  }

  public String getShortcode() {
    return shortcode;
  }

  public String getProduct() {
    return product;
  }

  public int getBillingStatus() {
    return billingStatus;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getPricecode() {
    return pricecode;
  }

  public String getUserId() {
    return userId;
  }

  public String getAppId() {
    return appId;
  }

  public int getOptinStatus() {
    return optinStatus;
  }

  public String getOptinMtPattern() {
    return optinMtPattern;
  }

  public String getRequestId() {
    return requestId;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public String getCreditName() {
    return creditName;
  }

  public String getCreditAmount() {
    return creditAmount;
  }

  public String getPriceCurrency() {
    return priceCurrency;
  }

  public String getPriceAmount() {
    return priceAmount;
  }

  public void setRequestId(String id) {
    this.requestId = id;
  }

  protected void setCreditName(String creditName) {
    this.creditName = creditName;
  }

  protected void setCreditAmount(String amount) {
    this.creditAmount = amount;
  }

  public void setPriceCurrency(String currency) {
    this.priceCurrency = currency;
  }

  public void setPriceAmount(String amount) {
    this.priceAmount = amount;
  }

  public void setBillingStatus(int billingStatus) {
    this.billingStatus = billingStatus;
  }

  public String describe() {
    return describeWith(null);
  }

  /**
   * Joins keyword, serviceId, userId, sku, product, requestId and pricecode with spaces, writing
   * "null" for an empty sku or product. A multiplier other than 1.0 adds " m" and its percentage.
   * An error status adds "C" and the status, placed directly after the multiplier or after a
   * single space. Example: keyword "kw", service "s1", user "u1", no sku, product "p", request
   * "r", pricecode "pc", multiplier 1.5 and status "7" give "kw s1 u1 null p r pc m150C7". With
   * multiplier 1.0, the same input ends in "pc C7".
   */
  public String describeWith(String errorStatus) {
    StringBuilder sb = new StringBuilder();
    sb.append(keyword);
    sb.append(" ");
    sb.append(serviceId);
    sb.append(" ");
    sb.append(userId);
    sb.append(" ");
    sb.append(TextUtils.isEmpty(sku) ? "null" : sku);
    sb.append(" ");
    sb.append(TextUtils.isEmpty(product) ? "null" : product);
    sb.append(" ");
    sb.append(getRequestId());
    sb.append(" ");
    sb.append(getPricecode());
    if (multiplier != 1.0) {
      sb.append(" m");
      sb.append(Math.round(multiplier * 100));
    } else {
      if (errorStatus != null) {
        sb.append(" ");
      }
    }
    if (errorStatus != null) {
      sb.append("C");
      sb.append(errorStatus);
    }
    return sb.toString();
  }

  /**
   * Returns priced messages that are confirmed or awaiting confirmation, newest first.
   */
  public static List findPayable(SQLiteDatabase db) {
    String selection = "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?)";
    String[] selectionArgs = new String[]{String.valueOf(2),
        String.valueOf(1)};
    String order = "created_at DESC";
    return query(db, selection, selectionArgs, order);

  }

  /**
   * Returns rows with status 1 in whatever order the database gives them.
   * PendingPaymentQueue.rebuildQueue builds its index from this list.
   */
  public static List findPending(SQLiteDatabase db) {
    String selection = "billing_status = ?";
    String[] selectionArgs = new String[]{String.valueOf(1)};
    return query(db, selection, selectionArgs, null);
  }

  /**
   * Matches only product type 1 and compares against the encoded product name. Rows come oldest
   * first, so the oldest confirmed payment wins, then the oldest pending one. The result is null
   * when only failed payments match or nothing matches.
   */
  public static PaymentMessage findByProduct(SQLiteDatabase db, String serviceId, String product) {
    String selection = "product = ? AND product_type = ? AND service_id = ?";
    String[] selectionArgs = new String[]{ProductCodec.encode(product),
        String.valueOf(1), serviceId};
    String order = "created_at";

    List list = query(db, selection, selectionArgs, order);
    if (list.size() > 0) {
      // look for confirmed payments and return any
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        PaymentMessage payment = (PaymentMessage) iterator.next();
        if (payment.getBillingStatus() == 2) {
          return payment;
        }
      }
      // no confirmed payments, look for pending
      iterator = list.iterator();
      while (iterator.hasNext()) {
        PaymentMessage payment = (PaymentMessage) iterator.next();
        if (payment.getBillingStatus() == 1) {
          return payment;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first row with that id. The result is null when there is none, which includes an
   * id of -1 and a closed database.
   */
  public static PaymentMessage findById(SQLiteDatabase db, long messageId) {
    String selection = "id = ?";
    String[] selectionArgs = new String[]{String.valueOf(messageId)};

    List list = query(db, selection, selectionArgs, null);
    if (list.size() > 0) {
      return (PaymentMessage) list.get(0);
    } else {
      return null;
    }
  }

  /**
   * A closed database yields an immutable empty list. Each row becomes a fresh instance whose
   * multiplier stays 1.0 and whose lastBroadcastStatus is -1. getColumnIndexOrThrow raises
   * IllegalArgumentException when a column is missing; that exception is logged, and the rows read
   * before it are returned.
   */
  private static List query(SQLiteDatabase db, String selection, String[] selectionArgs,
      String sortOrder) {
    if (!db.isOpen()) {
      return Collections.emptyList();
    }
    List list = new ArrayList();
    String[] columns = new String[]{"id", "service_id", "app_id", "user_id", "shortcode",
        "keyword", "pricecode", "product", "service_name", "billing_status", "optin_status",
        "optin_keyword", "optin_mtpattern", "optin_mopattern", "optin_shortcode", "created_at",
        "updated_at", "product_type", "credit_name", "credit_amount", "price_currency",
        "price_amount", "confirm_pattern", "failed_pattern", "sku", "request_id"};
    try {
      Cursor cursor = db.query("messages", columns, selection, selectionArgs, null, null, sortOrder);

      if (cursor != null) {
        while (cursor.moveToNext()) {
          PaymentMessage message = new PaymentMessage();
          message.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
          message.serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
          message.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
          message.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
          message.shortcode = cursor.getString(cursor.getColumnIndexOrThrow("shortcode"));
          message.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
          message.pricecode = cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
          message.product = cursor.getString(cursor.getColumnIndexOrThrow("product"));
          message.serviceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
          message.billingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("billing_status"));
          message.optinStatus = cursor.getInt(cursor.getColumnIndexOrThrow("optin_status"));
          message.optinKeyword = cursor.getString(cursor.getColumnIndexOrThrow("optin_keyword"));
          message.optinMtPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mtpattern"));
          message.optinMoPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mopattern"));
          message.optinShortcode = cursor.getString(cursor.getColumnIndexOrThrow("optin_shortcode"));
          message.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
          message.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
          message.productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"));
          message.creditName = cursor.getString(cursor.getColumnIndexOrThrow("credit_name"));
          message.creditAmount = cursor.getString(cursor.getColumnIndexOrThrow("credit_amount"));
          message.priceCurrency = cursor.getString(cursor.getColumnIndexOrThrow("price_currency"));
          message.priceAmount = cursor.getString(cursor.getColumnIndexOrThrow("price_amount"));
          message.confirmPattern = cursor.getString(cursor.getColumnIndexOrThrow("confirm_pattern"));
          message.failedPattern = cursor.getString(cursor.getColumnIndexOrThrow("failed_pattern"));
          message.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
          message.requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id"));
          // Example: created_at 1000 and id 42 give "1000a42". save derives the same form, so
          // codes hashed from the request id agree whether it was stored or derived.
          if (TextUtils.isEmpty(message.requestId)) {
            // no stored request id, derive one from creation time and row id
            message.requestId = String.valueOf(message.createdAt) + "a" + message.messageId;
          }

          list.add(message);
        }
        cursor.close();
      }
    } catch (IllegalArgumentException e) {
      Logger.debug.error("Error when reading message data from local db. (IllegalArgumentException)");
    }
    return list;
  }

  public boolean isPersisted() {
    return messageId != -1;
  }

  /**
   * Inserts when the instance has no row yet and otherwise delegates to update. After an insert,
   * messageId holds the new row id, or -1 when the insert fails, so the result is true only when a
   * row was actually created.
   */
  public boolean save(SQLiteDatabase db) {
    if (!db.isOpen()) {
      Logger.debug.error("db not open!");
      return false;
    }
    if (!isPersisted()) {
      Logger.debug.debug("Persisting message object to db");
      // insert mode
      ContentValues values = new ContentValues();

      values.put("service_id", serviceId);
      values.put("app_id", appId);
      values.put("user_id", userId);
      values.put("shortcode", shortcode);
      values.put("keyword", keyword);
      values.put("pricecode", pricecode);
      values.put("product", product);
      values.put("service_name", serviceName);
      values.put("billing_status", billingStatus);
      values.put("optin_status", optinStatus);
      values.put("optin_keyword", optinKeyword);
      values.put("optin_shortcode", optinShortcode);
      values.put("optin_mtpattern", optinMtPattern);
      values.put("optin_mopattern", optinMoPattern);
      values.put("created_at", createdAt);
      // updated_at is stamped with the current time on every write, while created_at keeps the
      // value the builder set.
      updatedAt = System.currentTimeMillis();
      values.put("updated_at", updatedAt);
      values.put("product_type", productType);
      values.put("credit_name", creditName);
      values.put("credit_amount", creditAmount);
      values.put("price_currency", priceCurrency);
      values.put("price_amount", priceAmount);
      values.put("confirm_pattern", confirmPattern);
      values.put("failed_pattern", failedPattern);
      values.put("sku", sku);
      values.put("request_id", requestId);

      messageId = db.insert("messages", null, values);
      // The derived request id is kept only in memory and is not written to the row. query derives
      // the same value when the stored column is empty, so getPaymentCode gives equal results
      // either way. On a failed insert, the suffix is -1.
      if (TextUtils.isEmpty(requestId)) {
        requestId = String.valueOf(createdAt) + "a" + messageId;
      }
      return isPersisted();

    } else {
      // update mode
      return update(db);
    }
  }

  /**
   * Rewrites every column of the row with this messageId and returns true when at least one row
   * changed. It returns false for a closed database or for an id with no row, such as -1.
   */
  public boolean update(SQLiteDatabase db) {
    if (!db.isOpen()) {
      return false;
    }
    Logger.debug.debug("Updating message object in db");

    ContentValues values = new ContentValues();
    values.put("service_id", serviceId);
    values.put("app_id", appId);
    values.put("user_id", userId);
    values.put("shortcode", shortcode);
    values.put("keyword", keyword);
    values.put("pricecode", pricecode);
    values.put("product", product);
    values.put("service_name", serviceName);
    values.put("billing_status", billingStatus);
    values.put("optin_status", optinStatus);
    values.put("optin_keyword", optinKeyword);
    values.put("optin_shortcode", optinShortcode);
    values.put("optin_mtpattern", optinMtPattern);
    values.put("optin_mopattern", optinMoPattern);
    values.put("created_at", createdAt);
    updatedAt = System.currentTimeMillis();
    values.put("updated_at", updatedAt);
    values.put("product_type", productType);
    values.put("credit_name", creditName);
    values.put("credit_amount", creditAmount);
    values.put("price_currency", priceCurrency);
    values.put("price_amount", priceAmount);
    values.put("confirm_pattern", confirmPattern);
    values.put("failed_pattern", failedPattern);
    values.put("sku", sku);
    values.put("request_id", requestId);

    int ret = db.update("messages", values, "id = ? ",
        new String[]{String.valueOf(messageId)});
    Logger.debug.debug("Updated message object in db");
    return ret > 0;
  }

  /**
   * Acts only while the opt-in status is 1 or 3. The reply is optinKeyword unless the MO pattern
   * finds a match in the incoming text, in which case the whole first match is sent instead. A
   * pattern that fails to compile is logged, and the keyword is used. Setting status 2 makes later
   * calls do nothing, and the change lasts only if the caller saves.
   */
  public void processMoMessage(String message) {
    if ((optinStatus == 1) || (optinStatus == 3)) {
      String moKeyword = optinKeyword;
      if (!TextUtils.isEmpty(optinMoPattern)) {
        try {
          Pattern pattern = Pattern.compile(optinMoPattern);
          Matcher m = pattern.matcher(message);
          if (m.find()) {
            moKeyword = m.group();
            Logger.debug.debug("Mo pattern matched! Keyword: " + moKeyword);
          }
        } catch (PatternSyntaxException pse) {
          Logger.debug.error("Can't compile pattern " + optinMoPattern);
        } catch (Exception e) {
          Logger.debug.warn("Unexpected exception while matching pattern.", e);
        }
      }
      Logger.debug.debug("Sending " + moKeyword + " to " + optinShortcode);
      SmsSender.send(optinShortcode, moKeyword, null, null);

      optinStatus = 2;
    }
  }

  /**
   * Updates the billing status from a status keyword unless the status is already final.
   */
  public boolean applyStatusText(String text) {
    // Once the status is 2 or 3, every text returns false. Matching ignores case, NOTCONFIRMED
    // sets 1, and unrecognized text changes nothing. The caller must save for the change to
    // persist.
    if ((billingStatus != 2) && (billingStatus != 3)) {
      if (text.equalsIgnoreCase("CONFIRMED")) {
        billingStatus = 2;
        return true;
      } else if (text.equalsIgnoreCase("BILLFAIL")) {
        billingStatus = 3;
        return true;
      } else if (text.equalsIgnoreCase("NOTCONFIRMED")) {
        billingStatus = 1;
        return true;
      }
    }
    return false;
  }

  /**
   * The lock makes the check and update of lastBroadcastStatus one step, so concurrent calls on
   * one instance send a given status only once. The receiver permission is read from preferences
   * and is empty when unset. The guard is per instance, so a message loaded again from the
   * database broadcasts its current status again.
   */
  public void broadcastStatus(Context context) {
    // broadcast billingStatus
    if (MpUtils.isPaymentBroadcastEnabled(context)) {
      synchronized (lock) {
        // avoid broadcasting same status two or more times
        if (lastBroadcastStatus != billingStatus) {
          SharedPreferences settings = context
              .getSharedPreferences("com.fortumo.android.PREFS",
                  Context.MODE_PRIVATE);
          String permission = settings.getString("broadcast_permission", "");
          Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
          Bundle bundle = new Bundle();
          bundle.putInt("billing_status", billingStatus);
          bundle.putString("service_id", serviceId);
          bundle.putString("product_name", product);
          bundle.putString("credit_amount", creditAmount);
          bundle.putString("credit_name", creditName);
          bundle.putString("message_id", String.valueOf(messageId));
          bundle.putString("payment_code", getRequestId());
          bundle.putString("price_amount", priceAmount);
          bundle.putString("price_currency", priceCurrency);
          bundle.putString("user_id", userId);
          intent.putExtras(bundle);
          context.sendOrderedBroadcast(intent, permission);
          lastBroadcastStatus = billingStatus;
        }
      }
    } else {
      Logger.debug.warn("Broadcasts is disabled.");
    }
  }

  /**
   * Announces a status without a stored message. message_id is "-1", the user id comes from
   * TelephonyInfo, and no credit or price extras are added. Nothing here prevents the same status
   * from being broadcast repeatedly.
   */
  public static void broadcastStatusChange(Context context, int status, String serviceId,
      String product) {
    if (MpUtils.isPaymentBroadcastEnabled(context)) {
      SharedPreferences settings = context.getSharedPreferences("com.fortumo.android.PREFS",
          Context.MODE_PRIVATE);
      String permission = settings.getString("broadcast_permission", "");
      Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
      Bundle bundle = new Bundle();
      bundle.putInt("billing_status", status);
      bundle.putString("service_id", serviceId);
      bundle.putString("product_name", product);
      bundle.putString("message_id", String.valueOf(-1));
      bundle.putString("user_id", TelephonyInfo.getUserId(context));
      intent.putExtras(bundle);
      context.sendOrderedBroadcast(intent, permission);
    } else {
      Logger.debug.warn("Broadcasts is disabled.");
    }
  }

  /**
   * Hashes the concatenation of serviceId, userId, request id and appId. It reduces the result
   * modulo 100000 and left-pads it with zeros to five digits, so a remainder of 42 becomes
   * "00042". BigInteger.mod never returns a negative value, so no minus sign appears. Before a
   * request id is set or derived, string concatenation hashes the text "null" in its place.
   */
  public String getPaymentCode() {
    String ref = Encoder.hash(serviceId + userId + getRequestId() + appId)
        .mod(MODULUS).toString(10);
    while (ref.length() < 5) {
      ref = "0" + ref;
    }
    return ref;
  }

  /**
   * Uses the same scheme as getPaymentCode, with the pricecode added before appId and an "e"
   * prefix, so a remainder of 42 gives "e00042". The letter keeps reference codes apart from
   * payment codes, which are digits only.
   */
  public String getReferenceCode() {
    String ref = Encoder
        .hash(serviceId + userId + getRequestId() + getPricecode() + appId)
        .mod(MODULUS).toString(10);
    while (ref.length() < 5) {
      ref = "0" + ref;
    }
    return "e" + ref;
  }

  public PaymentResponse toPaymentResponse() {
    return new PaymentResponse(this);
  }

  public String getConfirmPattern() {
    return confirmPattern;
  }

  public String getFailedPattern() {
    return failedPattern;
  }

  public String getSku() {
    return sku;
  }

  public double getMultiplier() {
    return multiplier;
  }

}
