/*
 * Stores files in one MinIO bucket named by the properties, implementing StorageService on a
 * MinioClient. Every upload goes through one of two putObject helpers. They create the bucket with
 * a public-read policy when it is missing, save the content under path prefix + random UUID +
 * original extension, and return a FileResultDto as JSON. Download, exist and delete look objects
 * up by name in that same bucket. getFullPath and getDbUrl convert between object names, endpoint
 * URLs and the forward URL by string replacement.
 */
package com.zw.storage.service.impl;

import com.alibaba.fastjson.JSON;
import com.zw.storage.config.MinIoProperties;
import com.zw.storage.constant.FilePath;
import com.zw.storage.constant.FileResultDto;
import com.zw.storage.service.StorageService;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.SetBucketPolicyArgs;
import io.minio.StatObjectArgs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class MinIoImpl implements StorageService {

	private static final Logger log = LoggerFactory.getLogger(MinIoImpl.class);

	private final MinioClient minIoClient;

	private final MinIoProperties minIoProperties;

	public MinIoImpl(MinioClient minIoClient, MinIoProperties minIoProperties) {
		this.minIoClient = minIoClient;
		this.minIoProperties = minIoProperties;
	}

	@Override
	public String uploadFile(MultipartFile file) {
		// The path prefix is prepended to the object name as it stands, so it must carry its own
		// trailing separator if one is wanted.
		return putObject(file, minIoProperties.getDefaultFilePath());
	}

	@Override
	public String uploadFile(File file) throws IOException {
		// try-with-resources closes the file stream once putObject returns or throws.
		try (InputStream inputStream = new FileInputStream(file)) {
			return putObject(inputStream, file.getName(), minIoProperties.getDefaultFilePath());
		}
	}

	@Override
	public String uploadFile(MultipartFile file, FilePath filePath) {
		return putObject(file, filePath.getFilePath());
	}

	@Override
	public String uploadFile(InputStream inputStream, String filename, FilePath filePath) {
		return putObject(inputStream, filename, filePath.getFilePath());
	}


	@Override
	public byte[] downloadFile(String objectName) {
		// Accepts a bare object name or a full endpoint URL: with endpoint E and bucket B, E +
		// "B/img/x.png" becomes img/x.png.
		objectName = removeEndpoint(objectName);
		statObjectThrows(objectName);
		try (InputStream inputStream = minIoClient.getObject(GetObjectArgs.builder()
			                                                     //桶
			                                                     .bucket(minIoProperties.getBucketName())
			                                                     .object(objectName)
			                                                     .build());
		     BufferedInputStream bis = new BufferedInputStream(inputStream)) {
			// Copies the object in 1024-byte chunks until read returns -1, so the whole object is
			// held in memory.
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				return bos.toByteArray();
			}
		}
		catch (Exception e) {
			log.error("文件下载异常", e);
		}
		// Reached only when getting or reading the object threw; the caller then gets null instead
		// of an exception.
		return null;
	}

	@Override
	public boolean existFile(String objectName) {
		// Unlike downloadFile, this uses the name exactly as given and does not strip a URL prefix
		// first.
		return statObject(objectName, minIoProperties.getBucketName());
	}

	@Override
	public void deleteFile(String objectName) {
		try {
			// A removal failure is logged and then swallowed, so the caller gets no signal.
			minIoClient.removeObject(RemoveObjectArgs.builder()
				.bucket(minIoProperties.getBucketName())
				.object(objectName)
				.build());
		}
		catch (Exception e) {
			log.error("删除文件失败", e);
		}
	}

	@Override
	public String getFullPath(String filename, String bucket) {
		// 获取完整路径直接在映射服务器路径加上 一级bucket路径/文件路径
		String endpoint = minIoProperties.getEndpoint();
		String nginxForwardUrl = minIoProperties.getNginxForwardUrl();
		// A name that already holds the endpoint URL is rewritten to the forward URL by plain
		// substring replacement.
		if (filename.contains(endpoint)) {
			return filename.replace(endpoint, nginxForwardUrl);
		}
		else {
			if (StringUtils.isEmpty(bucket)) {
				bucket = minIoProperties.getBucketName();
			}
			// Inserts a slash only when neither side already has one: bucket b with img/x.png
			// gives b/img/x.png, while b/ with img/x.png adds nothing.
			boolean isJoin = !bucket.endsWith("/") && !filename.startsWith("/");
			String separator = isJoin ? "/" : "";
			// nginxForwardUrl is joined to the bucket with no separator, so its configured value
			// is expected to end with one.
			return nginxForwardUrl + bucket + separator + filename;
		}
	}

	@Override
	public String getFullPath(String filename) {
		return getFullPath(filename, "");
	}

	@Override
	public String getDbUrl(String url) {
		String endpoint = minIoProperties.getEndpoint();
		String bucketName = minIoProperties.getBucketName();
		String nginxForwardUrl = minIoProperties.getNginxForwardUrl();
		String originPrefix = endpoint + bucketName + "/";
		String forwardPrefix = nginxForwardUrl + bucketName + "/";
		// Removes both endpoint + bucket + "/" and forward URL + bucket + "/", so a URL from
		// either host reduces to the filePath that putObject returned. Input with neither prefix
		// comes back unchanged.
		return url.replace(originPrefix, "").replace(forwardPrefix, "");
	}

	/**
	 * 创建对应bucket
	 *
	 * @param bucketName 桶
	 */
	private void createBucketIfNotExists(String bucketName) {
		// The existence check, creation and policy setup share one try block. Any failure is only
		// logged, and the upload that follows still goes ahead. The policy lets any principal get
		// the bucket location, list the bucket and get every object in it.
		try {
			// 判断bucket是否存在
			if (!minIoClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build())) {
				// 创建bucket
				minIoClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
				// 配置bucket对应的访问策略
				String policy = "{\n" +
					"    \"Statement\": [\n" +
					"        {\n" +
					"            \"Action\": [\n" +
					"                \"s3:GetBucketLocation\",\n" +
					"                \"s3:ListBucket\"\n" +
					"            ],\n" +
					"            \"Effect\": \"Allow\",\n" +
					"            \"Principal\": \"*\",\n" +
					"            \"Resource\": \"arn:aws:s3:::" + bucketName +
					"\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"Action\": \"s3:GetObject\",\n" +
					"            \"Effect\": \"Allow\",\n" +
					"            \"Principal\": \"*\",\n" +
					"            \"Resource\": \"arn:aws:s3:::" + bucketName + "/*\"\n" +
					"        }\n" +
					"    ],\n" +
					"    \"Version\": \"2012-10-17\"\n" +
					"}\n";
				// 为一个桶设置策略
				minIoClient.setBucketPolicy(SetBucketPolicyArgs.builder()
					.bucket(bucketName)
					.config(policy)
					.build());
			}
		}
		catch (Exception e) {
			log.error("创建min io bucket失败!!", e);
		}
	}

	/**
	 * 获取文件后缀名
	 *
	 * @param filename 文件名
	 * @return java.lang.String
	 */
	private String filenameSuffix(String filename) {
		if (StringUtils.isEmpty(filename)) {
			return "";
		}
		// The suffix includes the dot and starts at the last one: report.v2.pdf gives .pdf. A
		// null, empty or dot-free name gives no suffix.
		int dotIndex = filename.lastIndexOf(".");
		if (dotIndex < 0) {
			return "";
		}
		return filename.substring(dotIndex);
	}

	/**
	 * 判断文件是否存在
	 *
	 * @param objectName 对象名
	 * @param bucketName 桶名
	 * @return 是否存在
	 */
	private boolean statObject(String objectName, String bucketName) {
		try {
			// Any exception from statObject, whether the object is missing or the connection
			// fails, makes this return false.
			minIoClient.statObject(StatObjectArgs.builder().bucket(bucketName).object(objectName).build());
			return true;
		}
		catch (Exception e) {
			log.error("下载文件不存在异常", e);
		}
		return false;
	}

	/**
	 * Does the same lookup as statObject against the configured bucket, but the outcome is only
	 * logged and nothing is returned.
	 */
	private void statObjectThrows(String objectName) {
		try {
			minIoClient.statObject(
				StatObjectArgs.builder().bucket(minIoProperties.getBucketName()).object(objectName).build());
		}
		catch (Exception e) {
			log.error("下载文件不存在异常", e);
		}
	}


	/**
	 * 上传文件
	 */
	private String putObject(MultipartFile file, String filePath) {
		// 原始文件名
		String filename = file.getOriginalFilename();
		// 桶名
		String bucketName = minIoProperties.getBucketName();
		// 创建桶
		createBucketIfNotExists(bucketName);
		// 存储路径
		String objectName = filePath + UUID.randomUUID() + filenameSuffix(filename);
		// The multipart stream is closed here. Upload failures are rethrown unchecked, so uploads
		// report errors where download and delete only log them.
		try (InputStream stream = file.getInputStream()) {
			// 保存文件
			minIoClient.putObject(PutObjectArgs.builder()
				.bucket(bucketName)
				.object(objectName)
				.stream(stream, -1, 10485760).build());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		// 返回文件内容
		String webUrl = minIoProperties.getEndpoint() + bucketName + "/" + objectName;
		// webUrl is built on the raw endpoint, not the forward URL; getFullPath or getDbUrl
		// convert it later.
		FileResultDto fileResultDto = getFileResult(filename, objectName, webUrl, bucketName);
		// The fastjson output carries the object name as filePath, the web URL, the original
		// filename and the bucket.
		return JSON.toJSONString(fileResultDto);
	}

	/**
	 * 上传文件
	 *
	 * @param stream 流
	 * @param filename 文件名称
	 * @param filePath 文件路径
	 * @return java.lang.String
	 */
	private String putObject(InputStream stream, String filename, String filePath) {
		// 桶名
		String bucketName = minIoProperties.getBucketName();
		// 创建桶
		createBucketIfNotExists(bucketName);
		// 存储路径
		String objectName = filePath + UUID.randomUUID() + filenameSuffix(filename);
		// A size of -1 means the length is unknown, so the client uploads in 10485760-byte (10
		// MiB) parts.
		try {
			// 保存文件
			minIoClient.putObject(PutObjectArgs.builder()
				.bucket(bucketName)
				.object(objectName)
				.stream(stream, -1, 10485760).build());
		}
		catch (Exception e) {
			// This method opens no stream of its own; uploadFile(File) closes the stream it
			// creates.
			throw new RuntimeException(e);
		}

		// 返回文件内容
		String webUrl = minIoProperties.getEndpoint() + bucketName + "/" + objectName;
		FileResultDto fileResultDto = getFileResult(filename, objectName, webUrl, bucketName);
		return JSON.toJSONString(fileResultDto);
	}

	/**
	 * @param filename 文件名
	 * @param objectName 对象名
	 * @param webUrl 地址
	 * @param bucketName 桶名称
	 * @return com.zw.storage.constant.FileResultDto
	 * @Description 获取文件结果
	 */
	private FileResultDto getFileResult(String filename, String objectName, String webUrl, String bucketName) {
		FileResultDto fileResultDto = new FileResultDto();
		fileResultDto.setFilePath(objectName);
		fileResultDto.setWebUrl(webUrl);
		fileResultDto.setFilename(filename);
		fileResultDto.setBucket(bucketName);
		return fileResultDto;
	}

	/**
	 * @param filename 文件名/网络地址
	 * @return java.lang.String
	 * @Description 获取文件路径：剔除域名地址
	 */
	private String removeEndpoint(String filename) {
		// Strips endpoint + bucket + "/" only when the endpoint appears, so a forward-URL address
		// comes back unchanged.
		if (filename.contains(minIoProperties.getEndpoint())) {
			return filename.replace(minIoProperties.getEndpoint() + minIoProperties.getBucketName() + "/", "");
		}
		return filename;
	}
}
