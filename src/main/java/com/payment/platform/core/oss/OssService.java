/*
 * Stores uploaded multipart files in an Aliyun OSS bucket and returns a public URL for each. The
 * client is built once at startup, and only when the endpoint, the bucket and both access keys are
 * non-blank; it is shut down when the bean is destroyed. upload re-checks the same condition
 * before it touches the client, so an incomplete configuration yields a BusinessException rather
 * than a call on a null client. Each upload gets a fresh random object key under upload/ that
 * keeps the original file extension.
 */
package com.payment.platform.core.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.payment.platform.common.exception.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class OssService {

    private final OssProperties ossProperties;

    /**
     * Stays null when the configuration was incomplete at init.
     */
    private OSS ossClient;

    @PostConstruct
    public void init() {
        if (isConfigured()) {
            ossClient = new OSSClientBuilder().build(
                    ossProperties.getEndpoint(),
                    ossProperties.getAccessKeyId(),
                    ossProperties.getAccessKeySecret()
            );
            log.info("OSS client initialized: bucket={}, endpoint={}",
                    ossProperties.getBucket(), ossProperties.getEndpoint());
        } else {
            log.warn("OSS not configured — uploads will fail until endpoint/bucket/credentials are set");
        }
    }

    @PreDestroy
    public void destroy() {
        if (ossClient != null) {
            ossClient.shutdown();
        }
    }

    public boolean isConfigured() {
        return ossProperties.getEndpoint() != null && !ossProperties.getEndpoint().isBlank()
                && ossProperties.getBucket() != null && !ossProperties.getBucket().isBlank()
                && ossProperties.getAccessKeyId() != null && !ossProperties.getAccessKeyId().isBlank()
                && ossProperties.getAccessKeySecret() != null && !ossProperties.getAccessKeySecret().isBlank();
    }

    /**
     * Upload a file to OSS under upload/ prefix with UUID filename.
     * @return public URL of the uploaded file
     */
    public String upload(MultipartFile file) {
        if (!isConfigured()) {
            // This is reported with code 500 as a server setup problem, while stream failures
            // below use 400.
            throw new BusinessException(500, "OSS 未配置，无法上传文件");
        }
        String objectKey = buildObjectKey(file.getOriginalFilename());
        try {
            ossClient.putObject(ossProperties.getBucket(), objectKey, file.getInputStream());
            return buildUrl(objectKey);
        } catch (IOException e) {
            throw new BusinessException(400, "文件上传失败: " + e.getMessage());
        }
    }

    /**
     * The extension starts at the last dot: report.final.pdf gives .pdf, README gives none, and
     * .gitignore keeps its whole name.
     */
    private String buildObjectKey(String originalFilename) {
        String ext = "";
        if (originalFilename != null && originalFilename.contains(".")) {
            ext = originalFilename.substring(originalFilename.lastIndexOf('.'));
        }
        return "upload/" + UUID.randomUUID() + ext;
    }

    private String buildUrl(String objectKey) {
        String domain = ossProperties.getCustomDomain();
        if (domain == null || domain.isBlank()) {
            domain = ossProperties.getBucket() + "." + ossProperties.getEndpoint();
        }
        return "https://" + domain + "/" + objectKey;
    }
}
