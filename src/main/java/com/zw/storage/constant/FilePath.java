package com.zw.storage.constant;

/**
 * 文件上传路径，由调用方提供，如 () -> "docs/"
 */
@FunctionalInterface
public interface FilePath {

	/**
	 * 获取上传至的路径
	 *
	 * @return java.lang.String
	 */
	String getFilePath();
}
