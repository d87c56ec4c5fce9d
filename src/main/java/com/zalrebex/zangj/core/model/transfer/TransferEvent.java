package com.zalrebex.zangj.core.model.transfer;

/** Something that happened to a transfer of an entity. */
public class TransferEvent {
}
