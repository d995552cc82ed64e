/*
 * Exposes the system parameter list through one GET endpoint, passing the call to ParamsService
 * and wrapping the rows in Result.
 */
package com.payment.platform.module.system.params.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.params.service.ParamsService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统参数控制器
 */
@RestController
@RequestMapping("/system/param")
@RequiredArgsConstructor
public class ParamsController {

    private final ParamsService paramsService;

    /** 获取系统参数（免登录） */
    @GetMapping("/info")
    public Result<List<Map<String, Object>>> info() {
        // Rows come from Redis when the key holds a list. Otherwise they are read from the
        // database on each call, because nothing here writes the cache.
        return Result.ok(paramsService.getParams());
    }
}
