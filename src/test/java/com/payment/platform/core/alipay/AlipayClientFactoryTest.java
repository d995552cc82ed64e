package com.payment.platform.core.alipay;

import alipay.AlipayGatewayStub;

import com.payment.platform.IntegrationTestBase;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.enterprise.service.AlipayEnterpriseService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 程序的支付宝客户端经网关替身往返：签名校验通过、成功应答与失败应答各自到达调用方。
 */
class AlipayClientFactoryTest extends IntegrationTestBase {

    private static final String METHOD = "alipay.commerce.ec.enterprise.info.query";

    @Autowired
    private AlipayClientFactory factory;

    @Autowired
    private AlipayEnterpriseService enterpriseService;

    @Test
    void defaultClientReachesStandInSigned() {
        ALIPAY.setFields(METHOD, "{\"enterprise_info\":{\"account_id\":\"2088000000000001\"}}");
        Map<String, Object> info = enterpriseService.queryEnterpriseDetail("E-DEFAULT");
        assertEquals("2088000000000001", info.get("account_id"));
        assertTrue(ALIPAY.lastBizContent(METHOD).contains("E-DEFAULT"));
    }

    @Test
    void failureAnswerReachesCallerErrorPath() {
        ALIPAY.failNext(METHOD, "INVALID_PARAMETER", "参数有误");
        BusinessException e = assertThrows(BusinessException.class,
                () -> enterpriseService.queryEnterpriseDetail("E-FAIL"));
        assertTrue(e.getMessage().startsWith("查询企业详情失败"), e.getMessage());
    }

    @Test
    void enterpriseOfProviderGetsProviderClient() {
        String url = "http://127.0.0.1:" + ALIPAY.port() + "/gateway.do";
        Long providerId = jdbc.queryForObject("INSERT INTO pay_service_provider (name, provider_status, app_id, "
                + "app_private_key, alipay_public_key, server_url) VALUES ('替身服务商', 'ACTIVE', '2021000000000009', ?, ?, ?) "
                + "RETURNING id", Long.class, AlipayGatewayStub.appPrivateKeyBase64(), ALIPAY.publicKeyBase64(), url);
        String enterpriseId = "E-SP-" + System.nanoTime();
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, enterprise_id, name, service_provider_id) VALUES (1, ?, '服务商企业', ?)",
                enterpriseId, providerId);
        TenantRunner.runAs(1L, () -> {
            assertNotSame(factory.getClient(), factory.getClient(enterpriseId));
            enterpriseService.queryEnterpriseDetail(enterpriseId);
        });
        assertTrue(ALIPAY.lastBizContent(METHOD).contains(enterpriseId));
    }
}
