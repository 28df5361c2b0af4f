/*
 * Starts a non-web Spring Boot app with fixed storage properties and, for each path given on the
 * command line, uploads the file and prints the JSON result. It then prints the rebuilt full path
 * and database path, checks existence, downloads and compares byte counts, and finally deletes the
 * object. The context is closed once the runner returns, so the process exits.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.zw.storage.service.StorageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * 示例：上传参数中的文件，打印结果，下载、删除，连 stubs/s3proxy.properties 启动的替身
 */
@SpringBootApplication
public class StorageExample {

	public static void main(String[] args) {
		new SpringApplicationBuilder(StorageExample.class)
			.properties("spring.main.web-application-type=none",
				"storage.minio.endpoint=http://127.0.0.1:9000/",
				"storage.minio.access-key=access",
				"storage.minio.secret-key=secret",
				"storage.minio.bucket-name=files",
				"storage.minio.default-file-path=upload/",
				"storage.minio.nginx-forward-url=http://127.0.0.1:9000/")
			.run(args)
			.close();
	}

	@Bean
	public CommandLineRunner run(StorageService storageService) {
		return args -> {
			// Each argument is handled in turn and leaves no object behind.
			for (int i = 0; i < args.length; i++) {
				File file = new File(args[i]);
				String json;
				// The first argument goes through the InputStream overload under example/; later
				// ones use the File overload and the default path.
				if (i == 0) {
					// The stream is closed as soon as the upload returns.
					try (InputStream inputStream = new FileInputStream(file)) {
						json = storageService.uploadFile(inputStream, file.getName(), () -> "example/");
					}
				}
				else {
					json = storageService.uploadFile(file);
				}
				String filePath = JSON.parseObject(json).getString("filePath");
				String webUrl = JSON.parseObject(json).getString("webUrl");
				System.out.println("上传: " + json);
				System.out.println("getFullPath: " + storageService.getFullPath(filePath));
				System.out.println("getDbUrl: " + storageService.getDbUrl(webUrl));
				System.out.println("existFile: " + storageService.existFile(filePath));
				// Downloaded length is printed beside the local file length so a mismatch is
				// visible.
				System.out.println("下载字节数: " + storageService.downloadFile(filePath).length + " / " + file.length());
				// Afterward existFile is expected to print false.
				storageService.deleteFile(filePath);
				System.out.println("删除后 existFile: " + storageService.existFile(filePath));
			}
		};
	}
}
