/*
 * Exposes cache monitoring and eviction over HTTP under /monitor/cache. Each request goes straight
 * to CacheService, and the result is wrapped in Result, or an empty success is returned for
 * deletions. Reads cover summary info, cache names, the keys within a named cache and the value of
 * one key. Deletes work by cache name, by a bare key or across everything. The controller holds no
 * state beyond the injected service.
 */
package com.payment.platform.module.monitor.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.monitor.service.CacheService;

import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monitor/cache")
public class CacheController {

    private final CacheService cacheService;

    @GetMapping("/info")
    public Result<Map<String, Object>> info() {
        return Result.ok(cacheService.getInfo());
    }

    @GetMapping("/get/names")
    public Result<?> getNames() {
        return Result.ok(cacheService.getNames());
    }

    @GetMapping("/get/keys/{cacheName}")
    public Result<Set<String>> getKeys(@PathVariable String cacheName) {
        return Result.ok(cacheService.getKeys(cacheName));
    }

    @GetMapping("/get/value/{cacheName}/{cacheKey}")
    public Result<Map<String, Object>> getValue(@PathVariable String cacheName, @PathVariable String cacheKey) {
        return Result.ok(cacheService.getValue(cacheName, cacheKey));
    }

    @DeleteMapping("/delete/name/{cacheName}")
    public Result<Void> deleteName(@PathVariable String cacheName) {
        cacheService.deleteByName(cacheName);
        return Result.ok();
    }

    /**
     * Only the key travels in the path, with no cache name to qualify it, so the service receives
     * the key alone.
     */
    @DeleteMapping("/delete/key/{cacheKey}")
    public Result<Void> deleteKey(@PathVariable String cacheKey) {
        cacheService.deleteByKey(cacheKey);
        return Result.ok();
    }

    @DeleteMapping("/delete/all")
    public Result<Void> deleteAll() {
        cacheService.deleteAll();
        return Result.ok();
    }

    /**
     * Constructor injection lets Spring supply the service and keeps the field final.
     */
    public CacheController(final CacheService cacheService) {
        this.cacheService = cacheService;
    }
}
