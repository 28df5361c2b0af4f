package com.zw.storage;

import org.springframework.context.annotation.ComponentScan;

/**
 * 存储配置
 */
@ComponentScan("com.zw.storage")
public class StorageConfiguration {

}
