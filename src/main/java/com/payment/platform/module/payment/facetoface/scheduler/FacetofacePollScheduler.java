/*
 * Re-checks pending face-to-face applications on a fixed delay. The scheduled entry point runs the
 * work through TenantRunner with a null tenant. It loads pending orders from the service and
 * queries each one's status by id in turn. A failure on one order is logged and does not stop the
 * batch.
 */
package com.payment.platform.module.payment.facetoface.scheduler;

import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.facetoface.service.FacetofaceService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 当面付申请单状态轮询定时任务
 * <p>
 * 定时查询待处理申请单的状态，间隔 30 分钟。
 * </p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class FacetofacePollScheduler {

    private final FacetofaceService service;

    /**
     * 每 30 分钟执行一次，轮询待检查的申请单状态
     */
    @Scheduled(fixedDelay = 30 * 60 * 1000)
    public void pollPendingOrders() {
        // 定时任务无登录用户：以平台系统身份执行，轮询并更新所有租户的待处理申请单
        TenantRunner.runAs(null, this::pollAllTenants);
    }

    private void pollAllTenants() {
        log.info("[当面付] 状态轮询定时任务开始执行");

        var orders = service.getPendingOrders();
        if (orders.isEmpty()) {
            log.info("[当面付] 无待轮询申请单");
            return;
        }

        // Only successful queries are counted, so a run over 5 orders with 1 failure logs 4/5.
        int count = 0;
        for (var order : orders) {
            try {
                service.queryStatus(order.getId());
                count++;
            } catch (Exception e) {
                log.error("[当面付] 轮询申请单异常: batch_no={}, error={}",
                        order.getBatchNo(), e.getMessage());
            }
        }

        log.info("[当面付] 状态轮询定时任务完成: 处理 {}/{} 条", count, orders.size());
    }
}
