/*
 * Manages tenant API keys and reads their call logs through two MyBatis-Plus mappers. Single reads
 * go through requireKey, and list reads use a LambdaQueryWrapper built from the optional query DTO
 * and sorted newest first. The detail, list and update paths copy entities into VOs whose secret
 * is replaced by maskSecret; create returns the stored secret unmasked. Create builds the key
 * string and secret with the two static generators, while update copies only non-null, unprotected
 * fields onto the loaded row.
 */
package com.payment.platform.module.payment.apikey.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.payment.apikey.dto.ApiKeyCreateDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyQueryDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyUpdateDTO;
import com.payment.platform.module.payment.apikey.dto.ApiKeyVO;
import com.payment.platform.module.payment.apikey.dto.ApiLogQueryDTO;
import com.payment.platform.module.payment.apikey.dto.ApiLogVO;
import com.payment.platform.module.payment.apikey.entity.TenantApiKeyEntity;
import com.payment.platform.module.payment.apikey.entity.TenantApiLogEntity;
import com.payment.platform.module.payment.apikey.mapper.TenantApiKeyMapper;
import com.payment.platform.module.payment.apikey.mapper.TenantApiLogMapper;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * API Key与调用日志管理业务层
 */
@Service
public class ApikeyService {

    private final TenantApiKeyMapper apiKeyMapper;
    private final TenantApiLogMapper apiLogMapper;

    public ApiKeyVO getDetail(Long id) {
        // requireKey throws a 404 BusinessException for an unknown id, so the copy always has a
        // source row.
        ApiKeyVO vo = BeanUtil.copyProperties(requireKey(id), ApiKeyVO.class);
        // 保护secret
        vo.setApiSecret(maskSecret(vo.getApiSecret()));
        return vo;
    }

    public PageResult<ApiKeyVO> getPage(int pageNo, int pageSize, ApiKeyQueryDTO query) {
        // MyBatis-Plus pages count from 1; pageNo and pageSize are echoed back into PageResult
        // together with the total the paged select reports.
        Page<TenantApiKeyEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<TenantApiKeyEntity> w = buildKeyQuery(query);
        w.orderByDesc(BaseEntity::getCreatedTime);
        Page<TenantApiKeyEntity> result = apiKeyMapper.selectPage(page, w);
        List<ApiKeyVO> items = result.getRecords().stream().map(e -> {
            ApiKeyVO vo = BeanUtil.copyProperties(e, ApiKeyVO.class);
            vo.setApiSecret(maskSecret(vo.getApiSecret()));
            return vo;
        }).collect(Collectors.toList());
        return PageResult.of(pageNo, pageSize, result.getTotal(), items);
    }

    /**
     * 创建API Key
     */
    @Transactional
    public ApiKeyVO create(ApiKeyCreateDTO dto, Long tenantId) {
        TenantApiKeyEntity entity = new TenantApiKeyEntity();
        entity.setTenantId(tenantId);
        entity.setReturnUrl(dto.getReturnUrl());
        entity.setDescription(dto.getDescription());
        entity.setUuid(UUID.randomUUID().toString());
        // 生成apiKey: 前4位随机数字 + 租户id + 毫秒时间戳 + 随机字符串
        String apiKey = generateApiKey(tenantId);
        entity.setApiKey(apiKey);

        // 生成apiSecret: hash码（64位）
        String apiSecret = generateApiSecret();
        entity.setApiSecret(apiSecret);

        // 设置过期时间
        int days = dto.getExpiredDays() != null ? dto.getExpiredDays() : 365;
        entity.setExpiredAt(OffsetDateTime.now().plusDays(days));

        entity.setStatus("0");
        // MyBatis-Plus writes the generated id into the entity on insert, and the re-read below
        // depends on that id.
        apiKeyMapper.insert(entity);

        // 返回时包含secret（仅创建时返回一次）
        return BeanUtil.copyProperties(apiKeyMapper.selectById(entity.getId()), ApiKeyVO.class);
    }

    /**
     * 更新API Key
     */
    @Transactional
    public ApiKeyVO update(ApiKeyUpdateDTO dto) {
        // Loading the row first means a missing id fails with 404 instead of updating zero rows.
        TenantApiKeyEntity exist = requireKey(dto.getId());
        // 不允许更新apiKey和apiSecret
        BeanUtil.copyProperties(dto, exist, CopyOptions.create().setIgnoreNullValue(true)
                .setIgnoreProperties("id", "apiKey", "apiSecret", "tenantId"));
        apiKeyMapper.updateById(exist);
        // Reading the row back returns what was stored after the update rather than the merged
        // in-memory copy.
        ApiKeyVO vo = BeanUtil.copyProperties(apiKeyMapper.selectById(dto.getId()), ApiKeyVO.class);
        vo.setApiSecret(maskSecret(vo.getApiSecret()));
        return vo;
    }

    /**
     * 删除API Key
     */
    @Transactional
    public void delete(Long id) {
        // The existence check comes before the delete so that an unknown id raises 404.
        requireKey(id);
        apiKeyMapper.deleteById(id);
    }

    public PageResult<ApiLogVO> getLogPage(int pageNo, int pageSize, ApiLogQueryDTO query) {
        Page<TenantApiLogEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<TenantApiLogEntity> w = buildLogQuery(query);
        w.orderByDesc(BaseEntity::getCreatedTime);
        Page<TenantApiLogEntity> result = apiLogMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(), result.getRecords().stream()
                .map(e -> BeanUtil.copyProperties(e, ApiLogVO.class)).collect(Collectors.toList()));
    }

    /**
     * 生成apiKey: 前4位随机数字 + 租户id + 时间戳（毫秒） + 16位随机字符串
     */
    public static String generateApiKey(Long tenantId) {
        // 32位UUID作为随机字符串
        String randomPart = UUID.randomUUID().toString().replace("-", "");

        // 毫秒时间戳
        String timestamp = String.valueOf(System.currentTimeMillis());

        // 前4位随机数字
        int randomPrefix = ThreadLocalRandom.current().nextInt(1000, 10000);

        // 拼接各部分，随机字符串取前16位
        return "" + randomPrefix + tenantId + timestamp + randomPart.substring(0, 16);
    }

    /**
     * 生成apiSecret: hash码（64位）
     */
    public static String generateApiSecret() {
        // HMAC-SHA256 produces 32 bytes, which hex-encode to 64 characters; the catch branch joins
        // two dash-free UUIDs of 32 hex characters each, so both paths return 64 hex characters.
        try {
            // 生成一个UUID作为原始数据
            String uuid = UUID.randomUUID().toString();

            // 随机UUID作为HMAC密钥
            String salt = UUID.randomUUID().toString();

            // 创建HMAC-SHA256哈希算法
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key and the message are two independent random UUIDs, so the result is a
            // hash of random input and is not tied to the tenant or the key.
            SecretKeySpec secretKey = new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);

            // 计算哈希值
            byte[] hash = mac.doFinal(uuid.getBytes(StandardCharsets.UTF_8));

            // 转换为十六进制字符串（64位）
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // 如果发生错误，改用两个随机UUID拼接
            return UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 32);
        }
    }

    private TenantApiKeyEntity requireKey(Long id) {
        TenantApiKeyEntity e = apiKeyMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "API Key不存在");
        return e;
    }

    private LambdaQueryWrapper<TenantApiKeyEntity> buildKeyQuery(ApiKeyQueryDTO q) {
        LambdaQueryWrapper<TenantApiKeyEntity> w = new LambdaQueryWrapper<>();
        // A null query yields an empty wrapper, so every key matches; a blank apiKey or status is
        // likewise skipped.
        if (q == null) return w;
        // apiKey is matched as a substring, while status must be equal.
        if (StrUtil.isNotBlank(q.getApiKey())) w.like(TenantApiKeyEntity::getApiKey, q.getApiKey());
        if (StrUtil.isNotBlank(q.getStatus())) w.eq(TenantApiKeyEntity::getStatus, q.getStatus());
        return w;
    }

    private LambdaQueryWrapper<TenantApiLogEntity> buildLogQuery(ApiLogQueryDTO q) {
        LambdaQueryWrapper<TenantApiLogEntity> w = new LambdaQueryWrapper<>();
        if (q == null) return w;
        // apiKeyId and method must match exactly and endpoint is matched as a substring; a null
        // query or a blank value adds no condition.
        if (q.getApiKeyId() != null) w.eq(TenantApiLogEntity::getApiKeyId, q.getApiKeyId());
        if (StrUtil.isNotBlank(q.getEndpoint())) w.like(TenantApiLogEntity::getEndpoint, q.getEndpoint());
        if (StrUtil.isNotBlank(q.getMethod())) w.eq(TenantApiLogEntity::getMethod, q.getMethod());
        return w;
    }

    /**
     * 保护 secret 显示：只显示前4位+后4位
     */
    private static String maskSecret(String secret) {
        // Blank secrets and secrets of 8 characters or fewer become "***", so no character is
        // shown; a 64-character secret becomes its first 4 characters, then "****", then its last
        // 4, 12 characters in all.
        if (StrUtil.isBlank(secret) || secret.length() <= 8) return "***";
        return secret.substring(0, 4) + "****" + secret.substring(secret.length() - 4);
    }

    /**
     * Spring injects both mappers through this only constructor.
     */
    public ApikeyService(final TenantApiKeyMapper apiKeyMapper, final TenantApiLogMapper apiLogMapper) {
        this.apiKeyMapper = apiKeyMapper;
        this.apiLogMapper = apiLogMapper;
    }
}
