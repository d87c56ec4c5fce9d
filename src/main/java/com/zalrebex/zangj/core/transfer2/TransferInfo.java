/*
 * A mutable record for one transfer: remote bucket and key, local file, and name, url, bucket
 * path, bucket key and flags. BaseTransferHandler reads the file, bucket and key, the only fields
 * with getters.
 */
package com.zalrebex.zangj.core.transfer2;

import java.io.File;

public class TransferInfo {

	private String key;
	private String name;
	private String url;
	private File file;
	private String bucket;
	private String bucketPath;
	private String bucketKey;
	private boolean completed;
	private boolean isDeprecatedFlag = false;

	@Deprecated
	public void setFlag(boolean flag) {
		this.isDeprecatedFlag = flag;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public TransferInfo() {}

	public File getFile() {
		return file;
	}

	public void setFile(File f) {
		file = f;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The remote key is the key of the object in the bucket.
	 */
	public void setRemoteKey(String remoteKey) {
		// Writes the same field as setKey, so whichever of the two is called last wins.
		this.key = remoteKey;
	}

	public void setBucketPath(String bucketPath) {
		this.bucketPath = bucketPath;
	}

	public void setBucketKey(String bucketKey) {
		this.bucketKey = bucketKey;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
