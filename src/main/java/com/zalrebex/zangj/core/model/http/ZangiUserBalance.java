/*
 * Holds the account balance and its currency code; the balance is a boxed Double, so it is null
 * when absent.
 */
package com.zalrebex.zangj.core.model.http;

/** The account's balance. */
public class ZangiUserBalance {

    private Double balance;
    private String currencyCode;

    public Double getBalance() {
        return balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
