package com.zalrebex.zangj.core.model.contacts;

/** A stored transfer record of a contact (TransferRepository). */
public class Contact {
}
