/*
 * Hands out Alipay SDK clients per enterprise, per service provider or per tenant, building each
 * one from a config row. If a client can't be built, it falls back to a platform default. init
 * builds the default client from AlipayConfig at startup. getClient(String) looks up the
 * enterprise's provider and goes through getClientByProvider, while getClient(Long) reads the
 * tenant's OpenConf row. Provider and tenant clients sit in two concurrent maps, and only provider
 * entries can be dropped, through refreshClient. With no default client, getClient() borrows the
 * first ACTIVE provider's client, so the fallback paths loop back into the provider cache.
 */
package com.payment.platform.core.alipay;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.payment.openapi.entity.OpenConfEntity;
import com.payment.platform.module.payment.openapi.mapper.OpenConfMapper;
import com.payment.platform.module.payment.serviceprovider.entity.ServiceProviderEntity;
import com.payment.platform.module.payment.serviceprovider.mapper.ServiceProviderMapper;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 支付宝客户端工厂。
 *
 * <p>三种使用模式：
 * <ul>
 *   <li><b>平台默认</b>：单一 appId，使用 {@link AlipayConfig} 配置</li>
 *   <li><b>服务商绑定</b>：每个企业关联一个服务商，按 serviceProviderId 动态创建/缓存客户端</li>
 *   <li><b>独立租户</b>：每个租户拥有独立的支付宝 AppId/密钥，存储在 OpenConf 配置中</li>
 * </ul>
 *
 * <p>按 enterpriseId 获取客户端的优先级：
 * <ol>
 *   <li>企业绑定的 serviceProviderId → 服务商客户端</li>
 *   <li>企业无 serviceProviderId → 回退到平台默认客户端</li>
 * </ol>
 */
@Component
public class AlipayClientFactory {
    
    private static final Logger log = LoggerFactory.getLogger(AlipayClientFactory.class);
    
    private final AlipayConfig paymentAlipayConfig;
    private final OpenConfMapper openConfMapper;
    private final EnterpriseMapper enterpriseMapper;
    private final ServiceProviderMapper serviceProviderMapper;
    
    /** 服务商 → AlipayClient 缓存 */
    private final ConcurrentMap<Long, AlipayClient> providerClients = new ConcurrentHashMap<>();
    
    /** tenant_id → AlipayClient 缓存 */
    private final ConcurrentMap<String, AlipayClient> tenantClients = new ConcurrentHashMap<>();
    
    /** 平台默认客户端 */
    private AlipayClient defaultClient;
    
    /**
     * 初始化平台默认客户端（启动时执行一次）。
     */
    @PostConstruct
    public void init() {
        // When isValid is false, defaultClient stays null, and every fallback resolves to the
        // lowest-id ACTIVE provider instead.
        if (paymentAlipayConfig.isValid()) {
            com.alipay.api.AlipayConfig config = buildSdkConfig(
                paymentAlipayConfig.getAppId(),
                paymentAlipayConfig.getAppPrivateKey(),
                paymentAlipayConfig.getAlipayPublicKey(),
                paymentAlipayConfig.getServerUrl(),
                paymentAlipayConfig.getFormat(),
                paymentAlipayConfig.getCharset(),
                paymentAlipayConfig.getSignType()
            );
            try {
                // A construction failure is only logged. It leaves defaultClient null, with the
                // same effect as an incomplete config.
                this.defaultClient = new DefaultAlipayClient(config);
                log.info("支付宝默认客户端初始化成功, appId={}", paymentAlipayConfig.getAppId());
            } catch (AlipayApiException e) {
                log.error("支付宝默认客户端初始化失败", e);
            }
        } else {
            log.warn("支付宝默认配置不完整，将仅使用服务商/租户专属客户端");
        }
    }
    
    /**
     * 按 enterpriseId 获取支付宝客户端。
     *
     * <p>优先级：企业绑定服务商 → 平台默认。
     *
     * @param enterpriseId 企业 ID
     * @return 支付宝客户端
     */
    public AlipayClient getClient(String enterpriseId) {
        // A null or blank id skips the enterprise query and goes straight to the default path.
        if (enterpriseId == null || enterpriseId.isBlank()) {
            return getClient();
        }
        
        // 1. 查企业绑定的服务商
        EnterpriseEntity ent = enterpriseMapper.selectOne(
            new LambdaQueryWrapper<EnterpriseEntity>()
                .eq(EnterpriseEntity::getEnterpriseId, enterpriseId));
        // A missing enterprise row and a row without a provider both end at the default client.
        // The enterprise query runs on every call, since only provider clients are cached.
        if (ent != null && ent.getServiceProviderId() != null) {
            return getClientByProvider(ent.getServiceProviderId());
        }
        
        // 2. 无服务商绑定 → 回退到平台默认
        log.debug("企业[{}]未绑定服务商，使用默认客户端", enterpriseId);
        return getClient();
    }
    
    /**
     * 按服务商 ID 获取支付宝客户端（LazyLoad + 缓存）。
     *
     * @param providerId 服务商 ID
     */
    public AlipayClient getClientByProvider(Long providerId) {
        if (providerId == null) {
            return getClient();
        }
        // Failed or fallback results are cached too, so a provider created while inactive keeps
        // the default client until refreshClient removes it.
        // The client is built outside the map: creating it may fall back to getClient(), which can
        // reach this method again for another provider.
        AlipayClient cached = providerClients.get(providerId);
        if (cached != null) {
            return cached;
        }
        AlipayClient created = createClientForProvider(providerId);
        // putIfAbsent settles races. If two threads build a client for the same provider, the
        // first one stored wins and both callers get it; the other client is not kept.
        AlipayClient previous = providerClients.putIfAbsent(providerId, created);
        return previous != null ? previous : created;
    }
    
    /**
     * 清除服务商客户端缓存。
     */
    public void refreshClient(Long providerId) {
        if (providerId == null) { return; }
        // Only the cache entry is removed. Callers holding the old client keep it, and the next
        // getClientByProvider rebuilds from the current provider row.
        AlipayClient removed = providerClients.remove(providerId);
        if (removed != null) {
            log.info("服务商[{}]客户端缓存已清除", providerId);
        }
    }
    
    /**
     * 获取指定租户的支付宝客户端。
     *
     * <p>优先使用租户绑定的独立配置（OpenConf），否则回退到平台默认。
     *
     * @param tenantId 租户 ID
     * @return 支付宝客户端
     */
    public AlipayClient getClient(Long tenantId) {
        if (tenantId == null) {
            return getClient();
        }
        
        // The tenant map has its own keys, so "tenant:" + 7 gives "tenant:7".
        String cacheKey = "tenant:" + tenantId;
        // computeIfAbsent stores whatever createClientForTenant returns, including the default
        // fallback. Nothing in this class removes tenant entries, so a tenant keeps its first
        // result. The mapping function must not touch tenantClients, and it only reaches
        // providerClients.
        return tenantClients.computeIfAbsent(cacheKey, k -> createClientForTenant(tenantId));
    }
    
    /**
     * 获取平台默认支付宝客户端。
     */
    public AlipayClient getClient() {
        if (defaultClient != null) {
            return defaultClient;
        }
        
        // defaultClient 未初始化，尝试使用第一个 ACTIVE 服务商
        ServiceProviderEntity sp = serviceProviderMapper.selectOne(
            new LambdaQueryWrapper<ServiceProviderEntity>()
                .eq(ServiceProviderEntity::getProviderStatus, "ACTIVE")
                .orderByAsc(BaseEntity::getId)
                .last("LIMIT 1"));
        if (sp != null) {
            // Going through the provider cache means the borrowed client is built once and then
            // reused.
            return getClientByProvider(sp.getId());
        }
        
        // Thrown when there is neither a default client nor any ACTIVE provider. Every lookup can
        // end here, including the tenant and provider fallbacks.
        throw new IllegalStateException("无可用支付宝客户端：请配置服务商或检查 alipay 配置");
    }
    
    /**
     * 检查客户端是否已就绪。
     */
    public boolean isReady() {
        // Only counts provider cache entries, which may hold fallback clients, and ignores tenant
        // clients.
        return defaultClient != null || !providerClients.isEmpty();
    }
    
    // ──────────────────── internal ────────────────────
    
    private AlipayClient createClientForProvider(Long providerId) {
        ServiceProviderEntity sp = serviceProviderMapper.selectById(providerId);
        if (sp == null) {
            log.warn("服务商[{}]不存在，回退默认", providerId);
            // For a missing or inactive provider, the fallback is returned to getClientByProvider,
            // which caches it under this provider's id.
            return getClient();
        }
        if (!"ACTIVE".equals(sp.getProviderStatus())) {
            log.warn("服务商[{}]已停用，回退默认", providerId);
            return getClient();
        }
        
        // Provider fields go straight to buildSdkConfig, so a null server URL, format, charset or
        // sign type takes the built-in defaults, not the platform config's values.
        com.alipay.api.AlipayConfig config = buildSdkConfig(
            sp.getAppId(), sp.getAppPrivateKey(), sp.getAlipayPublicKey(),
            sp.getServerUrl(), sp.getFormat(), sp.getCharset(), sp.getSignType());
        try {
            AlipayClient client = new DefaultAlipayClient(config);
            log.info("服务商[{}]客户端创建成功, appId={}, name={}",
                providerId, sp.getAppId(), sp.getName());
            return client;
        } catch (AlipayApiException e) {
            log.error("服务商[{}]客户端创建失败", providerId, e);
            // For both providers and tenants, a construction failure is logged and replaced by the
            // default client, so an exception escapes only from getClient() itself.
            return getClient(); // 回退到平台默认
        }
    }
    
    private AlipayClient createClientForTenant(Long tenantId) {
        OpenConfEntity conf = openConfMapper.selectOne(
            new LambdaQueryWrapper<OpenConfEntity>()
                .eq(PaymentTenantBaseEntity::getTenantId, tenantId)
        );
        
        if (conf == null) {
            // 无独立配置，回退默认
            log.debug("租户[{}]无专属配置，使用默认", tenantId);
            return getClient();
        }
        
        // For tenants, unlike providers, null transport fields first take the platform
        // AlipayConfig values, and only if those are null too the built-in defaults. App id and
        // keys are never borrowed.
        com.alipay.api.AlipayConfig config = buildSdkConfig(
            conf.getAppId(),
            conf.getPrivateKey(),
            conf.getPublicKey(),
            conf.getGatewayUrl() != null ? conf.getGatewayUrl() : paymentAlipayConfig.getServerUrl(),
            conf.getFormat() != null ? conf.getFormat() : paymentAlipayConfig.getFormat(),
            conf.getCharset() != null ? conf.getCharset() : paymentAlipayConfig.getCharset(),
            conf.getSignType() != null ? conf.getSignType() : paymentAlipayConfig.getSignType()
        );
        
        try {
            return new DefaultAlipayClient(config);
        } catch (AlipayApiException e) {
            log.error("租户[{}]客户端创建失败", tenantId, e);
            return getClient();
        }
    }
    
    private com.alipay.api.AlipayConfig buildSdkConfig(
            String appId, String privateKey, String alipayPublicKey,
            String serverUrl, String format, String charset, String signType) {
        com.alipay.api.AlipayConfig config = new com.alipay.api.AlipayConfig();
        config.setAppId(appId);
        config.setPrivateKey(privateKey);
        config.setAlipayPublicKey(alipayPublicKey);
        // These built-in values apply only when the caller passed null: the public Alipay gateway,
        // JSON, UTF-8 and RSA2.
        config.setServerUrl(serverUrl != null ? serverUrl : "https://openapi.alipay.com/gateway.do");
        config.setFormat(format != null ? format : "JSON");
        config.setCharset(charset != null ? charset : "UTF-8");
        config.setSignType(signType != null ? signType : "RSA2");
        return config;
    }
    
    public AlipayClientFactory(final AlipayConfig paymentAlipayConfig,
                               final OpenConfMapper openConfMapper,
                               final EnterpriseMapper enterpriseMapper,
                               final ServiceProviderMapper serviceProviderMapper) {
        this.paymentAlipayConfig = paymentAlipayConfig;
        this.openConfMapper = openConfMapper;
        this.enterpriseMapper = enterpriseMapper;
        this.serviceProviderMapper = serviceProviderMapper;
    }
}
