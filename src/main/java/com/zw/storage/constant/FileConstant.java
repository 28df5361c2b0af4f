/*
 * String constants for the storage code: MIME types for generic binary, Excel, Word and PDF
 * content, and key names such as content-type, objectName, bucketName, dbUrl, webUrl and filename.
 */
package com.zw.storage.constant;

/**
 * 文件常量
 */
public final class FileConstant {

	public static final String OCTET_STREAM = "application/octet-stream";

	public static final String CONTENT_TYPE = "content-type";

	public static final String OBJECT_NAME = "objectName";

	public static final String BUCKET_NAME = "bucketName";

	/**
	 * 文件存于数据库路径key
	 */
	public static final String FILE_URL_KEY_DB = "dbUrl";

	/**
	 * 文件存于网络路径key
	 */
	public static final String FILE_URL_KEY_WEB = "webUrl";

	public static final String FILE_NAME = "filename";

	/**
	 * xls文件类型
	 */
	public static final String EXCEL = "application/ms-excel";
	/**
	 * doc文件类型
	 */
	public static final String DOC = "application/msword";
	/**
	 * pdf文件类型
	 */
	public static final String PDF = "application/pdf";

}
