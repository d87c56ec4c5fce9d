package com.zalrebex.zangj.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** The JSON info of a file message: the file's name and type. */
public class ZangiFileInfo {

    private String fileName;
    private String fileType;

    /** The name with its type as the extension. */
    @JsonIgnore
    public String getFullFileName() {
        return fileType == null || fileType.isEmpty() ? fileName : fileName + "." + fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
