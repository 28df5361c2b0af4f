/*
 * Carries one upload's result: the object path within the bucket, a web URL to that object, the
 * caller's original file name and the bucket. The storage service returns it serialized as JSON,
 * which the tests read back field by field.
 */
package com.zw.storage.constant;

/**
 * 文件上传结果
 */
public class FileResultDto {

	/**
	 * 文件在桶中的路径
	 */
	private String filePath;

	/**
	 * 文件网络地址
	 */
	private String webUrl;

	/**
	 * 原始文件名
	 */
	private String filename;

	/**
	 * 桶名
	 */
	private String bucket;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
}
