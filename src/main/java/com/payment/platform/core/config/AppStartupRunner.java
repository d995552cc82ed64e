/*
 * Runs once after the Spring application has started and warms the Redis caches, first by asking
 * the params service to load configuration and then by asking the dict service to load the data of
 * each dictionary type; exceptions are logged as warnings or swallowed so that they do not stop
 * startup.
 */
package com.payment.platform.core.config;

import com.payment.platform.module.system.dict.dto.DictTypeVO;
import com.payment.platform.module.system.dict.service.DictService;
import com.payment.platform.module.system.params.service.ParamsService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 应用启动后初始化，将 DB 数据加载到 Redis 缓存
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AppStartupRunner implements ApplicationRunner {

    private final ParamsService paramsService;
    private final DictService dictService;

    @Override
    public void run(ApplicationArguments args) {
        try {
            paramsService.initConfigToRedis();
            log.info("系统配置缓存初始化完成");
        } catch (Exception e) {
            log.warn("系统配置缓存初始化失败（Redis 可能未就绪），后续请求将回退到 DB: {}", e.getMessage());
        }
        // A separate try block keeps a params failure from skipping the dictionary warm-up, and
        // the reverse.
        try {
            List<DictTypeVO> dictTypes = dictService.getTypeList(null);
            for (DictTypeVO type : dictTypes) {
                try {
                    // The returned data is discarded; the call is made only for its caching side
                    // effect.
                    dictService.getDataByType(type.getDictType());
                } catch (Exception e) {
                    // 单个字典类型加载失败不阻断启动
                }
            }
            // The count is of listed types, not of successful loads: with 5 types of which 2 fail,
            // it still reports 5.
            log.info("数据字典缓存初始化完成 ({} 个字典类型)", dictTypes.size());
        } catch (Exception e) {
            log.warn("数据字典缓存初始化失败（Redis 可能未就绪）: {}", e.getMessage());
        }
    }
}
