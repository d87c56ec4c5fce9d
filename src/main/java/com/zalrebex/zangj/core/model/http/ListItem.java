package com.zalrebex.zangj.core.model.http;

/** An item of a list the server answers with. Its fields are what the server sends. */
public class ListItem {
}
