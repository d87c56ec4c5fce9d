package com.zalrebex.zangj.core.model.transfer;

/** A request to download a file, waiting in the transfer list. */
public class DownloadRequest {
}
