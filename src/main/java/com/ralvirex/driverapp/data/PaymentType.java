/*
 * Lists the payment kinds, each with a legend color resource, a title string resource and the name
 * used to look it up.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.R;

public enum PaymentType {
  CASH(R.color.cash_legend_color, R.string.cash_type, "CASH"),
  PREPAY(R.color.prepay_legend_color, R.string.prepay_type, "CARD"),
  ACCOUNT(R.color.account_legend_color, R.string.account_type, "ACCOUNT");

  private final int color;
  private final int title;
  private final String name;

  private PaymentType(int color, int title, String name) {
    this.color = color;
    this.title = title;
    this.name = name;
  }

  public int getColor() {
    return color;
  }

  public int getTitle() {
    return title;
  }

  /**
   * Matches against the stored name, not the constant name, after upper-casing the input: "card"
   * gives PREPAY, while null or an unknown name gives null.
   */
  public static PaymentType getByType(String name) {
    PaymentType[] values = values();
    PaymentType paymentType = null;
    if (name != null) {
      for (PaymentType pt : values) {
        if (pt.name.equals(name.toUpperCase())) {
          paymentType = pt;
          break;
        }
      }
    }
    return paymentType;
  }
}
