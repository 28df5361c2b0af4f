/*
 * Runs the autoconfigured StorageService against an in-process S3-compatible server backed by a
 * transient jclouds blob store. The server is started on a free port before the Spring context is
 * built, and its address is then fed into the storage.minio properties. Both the server and its
 * endpoint are static, so every test shares one server and one bucket, and it is stopped after all
 * tests. The tests cover each upload overload, downloading, existence checks, deletion, URL
 * rewriting and conditional bean creation.
 */
package demo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.storage.StorageConfiguration;
import com.zw.storage.service.StorageService;
import com.zw.storage.service.impl.MinIoImpl;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * 通过自动配置，对 S3Proxy（MinIO 替身）测试 StorageService
 */
@SpringBootTest(properties = "spring.main.web-application-type=none")
class StorageServiceTest {

	private static S3Proxy proxy;

	/**
	 * The real address with the bound port, used to set the property and to build expected URLs.
	 */
	private static String endpoint;

	@Autowired
	private StorageService storageService;

	@Autowired
	private MinioClient minioClient;

	@SpringBootApplication
	static class App {
	}

	@DynamicPropertySource
	static void minIo(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the OS choose a free port; getPort() reports the bound one only after
		// startup.
		proxy = S3Proxy.builder()
			.blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
			.endpoint(URI.create("http://127.0.0.1:0"))
			.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
			.build();
		proxy.start();
		// start() can return before the server is listening, so this waits for STARTED before
		// reading the port.
		while (!AbstractLifeCycle.STARTED.equals(proxy.getState())) {
			Thread.sleep(10);
		}
		endpoint = "http://127.0.0.1:" + proxy.getPort() + "/";
		// The lambda is read when the context is built, after endpoint has been set above.
		registry.add("storage.minio.endpoint", () -> endpoint);
		registry.add("storage.minio.access-key", () -> "access");
		registry.add("storage.minio.secret-key", () -> "secret");
		registry.add("storage.minio.bucket-name", () -> "files");
		registry.add("storage.minio.default-file-path", () -> "upload/");
		registry.add("storage.minio.nginx-forward-url", () -> "http://files.local/");
	}

	@AfterAll
	static void stop() throws Exception {
		proxy.stop();
	}

	private byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadsEachFormAndDownloadsByPathOrUrl(@TempDir Path dir) throws Exception {
		assertThat(storageService).isInstanceOf(MinIoImpl.class);
		// Original name a.txt and null content type; uploadFile returns a JSON string.
		JSONObject result = JSON.parseObject(storageService.uploadFile(new MockMultipartFile("f", "a.txt", null, bytes("one"))));
		// The transient store starts empty, so the bucket exists here only because the upload made
		// it.
		assertThat(minioClient.bucketExists(BucketExistsArgs.builder().bucket("files").build())).isTrue();
		assertThat(result.getString("bucket")).isEqualTo("files");
		assertThat(result.getString("filename")).isEqualTo("a.txt");
		// Object name is default path + 36-character UUID + original extension, e.g.
		// upload/<uuid>.txt.
		assertThat(result.getString("filePath")).matches("upload/[0-9a-f-]{36}\\.txt");
		// webUrl points straight at storage (endpoint + bucket + path), not at the nginx forward
		// URL.
		assertThat(result.getString("webUrl")).isEqualTo(endpoint + "files/" + result.getString("filePath"));
		assertThat(storageService.downloadFile(result.getString("filePath"))).isEqualTo(bytes("one"));
		// downloadFile accepts either the bucket path or the full web URL.
		assertThat(storageService.downloadFile(result.getString("webUrl"))).isEqualTo(bytes("one"));
		// A missing object yields null rather than an exception.
		assertThat(storageService.downloadFile("upload/missing.txt")).isNull();

		// A caller-supplied FilePath replaces the default prefix; with no dot in README, no
		// extension is appended.
		result = JSON.parseObject(storageService.uploadFile(new MockMultipartFile("f", "README", null, bytes("two")), () -> "docs/"));
		assertThat(result.getString("filePath")).matches("docs/[0-9a-f-]{36}");
		assertThat(storageService.downloadFile(result.getString("filePath"))).isEqualTo(bytes("two"));

		// The File overload takes its filename from the file itself, here b.pdf.
		File file = Files.write(dir.resolve("b.pdf"), bytes("three")).toFile();
		result = JSON.parseObject(storageService.uploadFile(file));
		assertThat(result.getString("filename")).isEqualTo("b.pdf");
		assertThat(result.getString("filePath")).matches("upload/[0-9a-f-]{36}\\.pdf");
		assertThat(storageService.downloadFile(result.getString("filePath"))).isEqualTo(bytes("three"));

		result = JSON.parseObject(storageService.uploadFile(new ByteArrayInputStream(bytes("four")), "c.doc", () -> "docs/"));
		assertThat(result.getString("filePath")).matches("docs/[0-9a-f-]{36}\\.doc");
		assertThat(storageService.downloadFile(result.getString("filePath"))).isEqualTo(bytes("four"));
	}

	@Test
	void existsUntilDeleted() throws Exception {
		// An empty FilePath stores the object at the bucket root, so filePath is just <uuid>.txt.
		String filePath = JSON.parseObject(storageService.uploadFile(new ByteArrayInputStream(bytes("x")), "x.txt", () -> "")).getString("filePath");
		assertThat(storageService.existFile(filePath)).isTrue();
		storageService.deleteFile(filePath);
		assertThat(storageService.existFile(filePath)).isFalse();
	}

	@Test
	void buildsUrls() {
		// A storage URL or a bare path both become nginx URL + bucket + path.
		assertThat(storageService.getFullPath(endpoint + "files/a.txt")).isEqualTo("http://files.local/files/a.txt");
		assertThat(storageService.getFullPath("a.txt")).isEqualTo("http://files.local/files/a.txt");
		// The two-argument form uses the given bucket and drops the leading slash of the path.
		assertThat(storageService.getFullPath("/a.txt", "other")).isEqualTo("http://files.local/other/a.txt");
		// getDbUrl strips either base (endpoint or nginx URL) plus the bucket, leaving the object
		// path.
		assertThat(storageService.getDbUrl(endpoint + "files/a.txt")).isEqualTo("a.txt");
		assertThat(storageService.getDbUrl("http://files.local/files/a.txt")).isEqualTo("a.txt");
	}

	@Test
	void switchOffAndOwnServiceWin() {
		// Loads only property binding and StorageConfiguration, so beans come solely from that
		// configuration.
		ApplicationContextRunner runner = new ApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, StorageConfiguration.class))
			.withPropertyValues("storage.minio.endpoint=" + endpoint);
		// With enable=false the context still starts but creates neither the client nor the
		// service.
		runner.withPropertyValues("storage.minio.enable=false").run(context -> {
			assertThat(context).hasNotFailed();
			assertThat(context).doesNotHaveBean(MinioClient.class).doesNotHaveBean(StorageService.class);
		});
		StorageService own = mock(StorageService.class);
		// A StorageService defined by the app takes the place of the default one, while the
		// MinioClient is still created.
		runner.withBean(StorageService.class, () -> own).run(context -> {
			assertThat(context).hasSingleBean(MinioClient.class);
			assertThat(context).getBean(StorageService.class).isSameAs(own);
		});
	}
}
