/*
 * Offers batch status, export, import and template download operations; each one only writes a
 * warning-level log line naming the operation and returns, reading no input and producing no
 * output.
 */
package com.payment.platform.module.example.demo01.service;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Demo01 Service
 */
@Service
@RequiredArgsConstructor
public class Demo01Service {

    private static final Logger log = LoggerFactory.getLogger(Demo01Service.class);


    // ---- 批量设置状态 ----
    public void batchStatus(Map<String, Object> body) {
        log.warn("NOT_IMPL: 批量设置状态");
    }

    // ---- 导出 ----
    public void export(Map<String, Object> body) {
        log.warn("NOT_IMPL: 导出");
    }

    // ---- 导入 ----
    public void importData(MultipartFile file) {
        log.warn("NOT_IMPL: 导入");
    }

    // ---- 下载模板 ----
    public void downloadTemplate(HttpServletResponse response) {
        log.warn("NOT_IMPL: 下载模板");
    }

}
