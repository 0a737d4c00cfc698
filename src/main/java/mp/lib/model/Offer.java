/*
 * Holds the settings of one priced offer: the price, the credit name and base amount, a credit
 * text template, the SMS shortcode and keyword, and the keyword and patterns used for opt-in and
 * for recognizing confirmation or failure. Apart from plain getters and setters, it scales the
 * base credit by a multiplier and substitutes the result into the template.
 * PaymentMessage.Builder.withOffer copies these values into a payment record, including the credit
 * amount after scaling.
 */
package mp.lib.model;

import java.io.Serializable;

import payment.lib.Logger;

public class Offer implements Serializable {

  private String priceAmount;
  private String priceCurrency;
  private String pricecode;

  private boolean enabled;

  private String productName;
  private String creditName;
  private String creditBase;
  private String template;

  private String serviceId;
  private String serviceName;
  private String shortcode;
  private String keyword;
  private String optinKeyword;
  private String optinShortcode;
  private String optinMtPattern;
  private boolean optinConfirmed;
  private String optinMoPattern;
  private String confirmPattern;
  private String failedPattern;
  private String optinMessage;
  /**
   * Multiplying is on by default, but with the default multiplier of 1.0 a numeric base comes back
   * unchanged, so "10" stays "10".
   */
  private boolean creditMultiplied = true;
  private double multiplier = 1.0;

  public String getPriceAmount() {
    return priceAmount;
  }

  public void setPriceAmount(String priceAmount) {
    this.priceAmount = priceAmount;
  }

  public String getPriceCurrency() {
    return priceCurrency;
  }

  public void setPriceCurrency(String priceCurrency) {
    this.priceCurrency = priceCurrency;
  }

  public String getPricecode() {
    return pricecode;
  }

  public void setPricecode(String pricecode) {
    this.pricecode = pricecode;
  }

  @Override
  public String toString() {
    return null;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public String getShortcode() {
    return shortcode;
  }

  public void setShortcode(String shortcode) {
    this.shortcode = shortcode;
  }

  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public void setCreditBase(String credit) {
    this.creditBase = credit;
  }

  public String getCreditName() {
    return creditName;
  }

  public void setCreditName(String creditName) {
    this.creditName = creditName;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public String getOptinShortcode() {
    return optinShortcode;
  }

  public void setOptinShortcode(String optinShortcode) {
    this.optinShortcode = optinShortcode;
  }

  public String getOptinKeyword() {
    return optinKeyword;
  }

  public void setOptinKeyword(String optinKeyword) {
    this.optinKeyword = optinKeyword;
  }

  public String getOptinMtPattern() {
    return optinMtPattern;
  }

  public void setOptinMtPattern(String optinMtPattern) {
    this.optinMtPattern = optinMtPattern;
  }

  public boolean isOptinConfirmed() {
    return optinConfirmed;
  }

  public void setOptinConfirmed(boolean optinConfirmed) {
    this.optinConfirmed = optinConfirmed;
  }

  public void setOptinMoPattern(String optinMoPattern) {
    this.optinMoPattern = optinMoPattern;
  }

  public String getOptinMoPattern() {
    return optinMoPattern;
  }

  public void setFailedPattern(String failedPattern) {
    this.failedPattern = failedPattern;
  }

  public String getFailedPattern() {
    return failedPattern;
  }

  public void setConfirmPattern(String confirmPattern) {
    this.confirmPattern = confirmPattern;
  }

  public String getConfirmPattern() {
    return confirmPattern;
  }

  public void setOptinMessage(String optinMessage) {
    this.optinMessage = optinMessage;
  }

  public String getOptinMessage() {
    return optinMessage;
  }

  public void setMultiplier(double multiplier) {
    this.multiplier = multiplier;
  }

  public double getMultiplier() {
    return multiplier;
  }

  public boolean isCreditMultiplied() {
    return creditMultiplied;
  }

  public void setCreditMultiplied(boolean m) {
    this.creditMultiplied = m;
  }

  /**
   * Returns the template with the first text matching creditBase replaced by the scaled amount.
   * replaceFirst treats creditBase as a regular expression, not as literal text. For template "Get
   * 10 coins", base "10" and multiplier 2.0, the result is "Get 20 coins". If multiplying is off,
   * if creditBase is null, or if the base does not occur in the template, the template is returned
   * as it is.
   */
  public String getCreditText() {
    if (creditMultiplied && creditBase != null) {
      String result = getCreditAmount();
      if (result != null) {
        return template.replaceFirst(creditBase, result);
      }
    }
    return template;
  }

  /**
   * Parses creditBase as an int, multiplies it by the multiplier and rounds down: "7" with 1.5
   * gives 10.5, which is floored to "10". A base that is null or is not an integer makes parseInt
   * throw NumberFormatException. That exception is logged and the unscaled base is returned. With
   * multiplying off, the result is also creditBase itself.
   */
  public String getCreditAmount() {
    if (creditMultiplied) {
      try {
        return Integer.toString((int) Math.floor(Integer.parseInt(creditBase) * multiplier));
      } catch (NumberFormatException e) {
        Logger.debug.error("Failed to parse credit amount.");
      }
      return creditBase;
    }
    return creditBase;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
}
