package com.payment.platform.common.config;

import com.payment.platform.core.log.OperationLogInterceptor;

import lombok.RequiredArgsConstructor;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC 配置。
 *
 * <p>注册 {@link OperationLogInterceptor} 操作日志拦截器。</p>
 *
 * <p>拦截范围：所有 {@code /**} 请求，排除 Swagger/静态资源/文档路径。</p>
 */
@Configuration
@RequiredArgsConstructor
public class WebMvcConfig implements WebMvcConfigurer {

    /**
     * Lombok's required-args constructor injects this field because it is final.
     */
    private final OperationLogInterceptor operationLogInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(operationLogInterceptor).addPathPatterns("/**")
                .excludePathPatterns("/v3/api-docs/**", "/swagger-ui/**", "/doc.html",
                        "/webjars/**", "/static/**");
    }

    /**
     * The default static/upload is a relative path, so it resolves against the process working
     * directory.
     */
    @Value("${file.upload-path:static/upload}")
    private String uploadPath;

    /** 上传文件（头像等）经 /static/upload/** 访问 */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/static/upload/**")
                .addResourceLocations("file:" + Paths.get(uploadPath).toAbsolutePath() + "/");
    }

    /**
     * 外部 HTTP 调用客户端。
     */
    @Bean
    public RestTemplate restTemplate() {
        // A plain instance with default settings, with no custom request factory or interceptors.
        return new RestTemplate();
    }
}
