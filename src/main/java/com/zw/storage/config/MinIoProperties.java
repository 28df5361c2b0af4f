/*
 * Holds the connection and path settings bound from the storage.minio prefix, kept as a Spring
 * bean for the storage code to read. The endpoint and bucket locate stored objects, and the
 * default path prefixes new uploads when the caller gives none. The nginx forward URL is the base
 * for public links. The test expects both URLs to end in a slash.
 */
package com.zw.storage.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * MinIO 配置，前缀 storage.minio
 */
@Component
@ConfigurationProperties(prefix = "storage.minio")
public class MinIoProperties {

	/**
	 * MinIO 服务地址，以 / 结尾，如 http://127.0.0.1:9000/
	 */
	private String endpoint;

	/**
	 * 访问 key
	 */
	private String accessKey;

	/**
	 * 访问密钥
	 */
	private String secretKey;

	/**
	 * 桶名
	 */
	private String bucketName;

	/**
	 * 默认上传路径，如 upload/
	 */
	private String defaultFilePath;

	/**
	 * nginx 转发地址，以 / 结尾
	 */
	private String nginxForwardUrl;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getDefaultFilePath() {
		return defaultFilePath;
	}

	public void setDefaultFilePath(String defaultFilePath) {
		this.defaultFilePath = defaultFilePath;
	}

	/**
	 * Per the test, getFullPath builds public links from this value plus the bucket and object
	 * path, so it must end with a slash.
	 */
	public String getNginxForwardUrl() {
		return nginxForwardUrl;
	}

	public void setNginxForwardUrl(String nginxForwardUrl) {
		this.nginxForwardUrl = nginxForwardUrl;
	}
}
