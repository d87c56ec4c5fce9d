package com.zalrebex.zangj.core.model.http;

/** Prices per minute of calling a number out and back, with its country. */
public class CallBackCallOutPriceName {

    private String countryName;
    private String phoneCode;
    private String currencyCode;
    private CallPrice outCall;
    private CallPrice callBack;

    /** One price per minute. */
    public static class CallPrice {

        private double price;

        public double getPrice() {
            return price;
        }
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public CallPrice getOutCall() {
        return outCall;
    }

    public CallPrice getCallBack() {
        return callBack;
    }
}
