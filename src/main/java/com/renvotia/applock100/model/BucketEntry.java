/*
 * Value holder for a bucket's id, name, url and image flag. Equality and hash use only bucketId,
 * so two entries with the same id but different names are equal. The constructor stores an empty
 * string in place of a null name.
 */
package com.renvotia.applock100.model;

/**
 * This class is used to store the Bucket Entity
 * 
 */
public class BucketEntry {
	public int bucketId;
	public String bucketName;
	public String bucketUrl = null;
	public boolean isImage = false;

	public BucketEntry(int id, String name, String url, boolean isImage) {
		bucketId = id;
		bucketName = ensureNotNull(name);
		this.bucketUrl = url;
		this.isImage = isImage;
	}

	@Override
	public int hashCode() {
		return bucketId;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof BucketEntry) {
			BucketEntry entry = (BucketEntry) object;
			result = bucketId == entry.bucketId;
		}
		return result;
	}

	public static String ensureNotNull(String val) {
		return val == null ? "" : val;
	}
}
