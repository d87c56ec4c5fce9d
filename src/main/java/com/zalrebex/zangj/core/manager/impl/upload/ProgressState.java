package com.zalrebex.zangj.core.manager.impl.upload;

/** Where an upload of a file stands: its local path and, once uploaded, its remote path. */
public class ProgressState {

    private final String localPath;
    private final String remotePath;

    public ProgressState(String localPath, String remotePath) {
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    /** The remote path when asked for and known, else the local path. */
    public String getValue(boolean remote) {
        return remote && remotePath != null ? remotePath : localPath;
    }
}
