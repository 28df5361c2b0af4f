/*
 * Registers a MinioClient built from the configured endpoint and access and secret keys. A nested
 * class registers a MinIoImpl as the StorageService, but only if no other StorageService bean
 * exists. Both are skipped only when storage.minio.enable is set to false; when the property is
 * absent they are still created.
 */
package com.zw.storage.config;

import com.zw.storage.service.StorageService;
import com.zw.storage.service.impl.MinIoImpl;

import io.minio.MinioClient;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@ConditionalOnProperty(value = "storage.minio.enable", matchIfMissing = true)
@Configuration
public class MinIoAutoConfiguration {

	@Bean
	public MinioClient minioClient(MinIoProperties minIoProperties) throws InvalidPortException, InvalidEndpointException {
		return MinioClient.builder()
			.endpoint(minIoProperties.getEndpoint())
			.credentials(minIoProperties.getAccessKey(), minIoProperties.getSecretKey())
			.build();
	}

	@ConditionalOnProperty(value = "storage.minio.enable", matchIfMissing = true)
	@Component
	public static class MinIoImplAutoConfiguration {
		@Bean
		@ConditionalOnMissingBean(StorageService.class)
		public StorageService minIoImpl(MinIoProperties minIoProperties, MinioClient minIoClient) {
			return new MinIoImpl(minIoClient, minIoProperties);
		}
	}
}
