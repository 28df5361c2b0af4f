package com.zw.storage.service;

import com.zw.storage.constant.FilePath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.lang.Nullable;
import org.springframework.web.multipart.MultipartFile;

/**
 * File storage contract. Upload methods return a string, which the MinIO implementation fills with
 * a JSON result holding object name, web URL, original filename and bucket. Download returns null
 * instead of throwing on failure. Paths may be plain object names or full URLs, depending on the
 * method.
 */
public interface StorageService {

	/**
	 * 上传文件
	 *
	 * @param file 文件信息
	 * @return java.lang.String
	 */
	String uploadFile(MultipartFile file) throws IOException;

	/**
	 * 上传文件
	 *
	 * @param file 文件
	 * @return java.lang.String
	 */
	String uploadFile(File file) throws IOException;

	/**
	 * 上传文件
	 *
	 * @param file 文件
	 * @param filePath 上传至的路径
	 * @return java.lang.String
	 */
	String uploadFile(MultipartFile file, FilePath filePath);

	/**
	 * 上传文件
	 *
	 * @param inputStream 文件流
	 * @param filename 文件名称
	 * @param filePath 上传至的路径
	 * @return java.lang.String
	 */
	String uploadFile(InputStream inputStream, String filename, FilePath filePath);


	/**
	 * 文件下载
	 *
	 * @param filePath 文件路径
	 * @return byte[]
	 */
	@Nullable
	byte[] downloadFile(String filePath);

	/**
	 * 文件是否存在服务器
	 *
	 * @param filePath 文件路径
	 * @return boolean
	 */
	boolean existFile(String filePath);

	/**
	 * 删除服务器文件
	 *
	 * @param filePath 文件路径
	 */
	void deleteFile(String filePath);

	/**
	 * 获取文件url
	 * @param filename 文件路径
	 * @param bucket 桶名，为空时使用默认桶
	 * @return java.lang.String
	 */
	String getFullPath(String filename, String bucket);

	/**
	 * 获取文件url
	 * @param filename 文件路径
	 * @return java.lang.String
	 */
	String getFullPath(String filename);

	/**
	 * 获取存于数据库的url：即剔除域名部分
	 * @param url 前端获取url
	 * @return java.lang.String
	 */
	String getDbUrl(String url);
}
