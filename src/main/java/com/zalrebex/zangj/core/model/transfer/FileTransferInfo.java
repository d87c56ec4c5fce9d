package com.zalrebex.zangj.core.model.transfer;

/** A file transfer, and whether its file has come down. */
public class FileTransferInfo {

    private boolean downloaded;

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
