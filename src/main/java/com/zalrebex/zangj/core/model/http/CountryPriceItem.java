package com.zalrebex.zangj.core.model.http;

/** The call rates of a country. Its fields are what the server sends. */
public class CountryPriceItem {
}
