/*
 * Boots the Spring application, and registers MyBatis mappers only for interfaces annotated with
 * @Mapper anywhere under the com.payment.platform.module package tree.
 */
package com.payment.platform;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 支付平台启动类
 */
@SpringBootApplication
@MapperScan(basePackages = "com.payment.platform.module", annotationClass = org.apache.ibatis.annotations.Mapper.class)
public class PaymentPlatformApplication {

    public static void main(String[] args) {
        SpringApplication.run(PaymentPlatformApplication.class, args);
    }
}
