package com.zalrebex.zangj.core.model.transfer;

import java.io.File;

/** A group of files downloaded together (a sticker bundle), from a local file or by name. */
public class TransferGroup {

    private String name;
    private boolean local;

    private File file;

    public void setFile(File file) {
        this.file = file;
    }

    /** The local file's path, or null when the group has no local file. */
    public String getFilePath() {
        return file == null ? null : file.getPath();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
