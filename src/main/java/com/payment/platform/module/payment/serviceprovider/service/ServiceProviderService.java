/*
 * Manages service-provider records through ServiceProviderMapper. Reads build LambdaQueryWrapper
 * filters and turn entities into VOs whose key fields are shown only as masks. Create, update,
 * delete and toggle each run in a transaction. Delete and toggle also call
 * AlipayClientFactory.refreshClient for every affected id. getById is the one path that returns
 * the raw entity, key fields included, to other callers.
 */
package com.payment.platform.module.payment.serviceprovider.service;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderCreateDTO;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderUpdateDTO;
import com.payment.platform.module.payment.serviceprovider.dto.ServiceProviderVO;
import com.payment.platform.module.payment.serviceprovider.entity.ServiceProviderEntity;
import com.payment.platform.module.payment.serviceprovider.mapper.ServiceProviderMapper;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class ServiceProviderService {

    private final ServiceProviderMapper mapper;
    private final AlipayClientFactory alipayClientFactory;

    /**
     * Each filter is added only when non-blank: name is a LIKE match, while scopeLabel and status
     * must match exactly. For example, name="abc" with status="" adds just the LIKE condition.
     * Results are sorted by updatedTime, newest first.
     */
    public PageResult<ServiceProviderVO> page(int pageNo, int pageSize, String name, String scopeLabel, String status) {
        LambdaQueryWrapper<ServiceProviderEntity> w = new LambdaQueryWrapper<>();
        if (name != null && !name.isBlank())      w.like(ServiceProviderEntity::getName, name);
        if (scopeLabel != null && !scopeLabel.isBlank()) w.eq(ServiceProviderEntity::getScopeLabel, scopeLabel);
        if (status != null && !status.isBlank())  w.eq(ServiceProviderEntity::getProviderStatus, status);
        w.orderByDesc(BaseEntity::getUpdatedTime);
        Page<ServiceProviderEntity> page = new Page<>(pageNo, pageSize);
        Page<ServiceProviderEntity> result = mapper.selectPage(page, w);
        // The page number and size are echoed from the request rather than read back from the
        // Page. The total comes from the Page's count.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    public ServiceProviderVO detail(Long id) {
        ServiceProviderEntity e = getOrThrow(id);
        return toVO(e);
    }

    @Transactional
    public ServiceProviderVO create(ServiceProviderCreateDTO dto) {
        // Status and uuid are set after the copy, so these values win over anything copied from
        // the DTO. A new provider always starts ACTIVE.
        ServiceProviderEntity e = BeanUtil.copyProperties(dto, ServiceProviderEntity.class);
        e.setProviderStatus("ACTIVE");
        e.setUuid(UUID.randomUUID().toString());
        mapper.insert(e);
        return toVO(e);
    }

    @Transactional
    public ServiceProviderVO update(Long id, ServiceProviderUpdateDTO dto) {
        // Only name and scopeLabel can change here, and a null value leaves the field as it was.
        // This path does not refresh the Alipay client.
        ServiceProviderEntity e = getOrThrow(id);
        if (dto.getName() != null) e.setName(dto.getName());
        if (dto.getScopeLabel() != null) e.setScopeLabel(dto.getScopeLabel());
        mapper.updateById(e);
        return toVO(e);
    }

    @Transactional
    public void delete(List<Long> ids) {
        // A null or empty list fails with 400 before any database call.
        if (ids == null || ids.isEmpty()) throw new BusinessException(400, "请选择要删除的服务商");
        mapper.deleteBatchIds(ids);
        // refreshClient runs for every requested id after the batch delete, including ids that
        // matched no row, all inside the same transaction.
        ids.forEach(alipayClientFactory::refreshClient);
    }

    @Transactional
    public ServiceProviderVO toggle(Long id) {
        ServiceProviderEntity e = getOrThrow(id);
        // ACTIVE becomes DISABLED, and any other value becomes ACTIVE, including DISABLED, null or
        // an unexpected string.
        e.setProviderStatus("ACTIVE".equals(e.getProviderStatus()) ? "DISABLED" : "ACTIVE");
        mapper.updateById(e);
        // The client for this id is refreshed after the new status is written, within the same
        // transaction.
        alipayClientFactory.refreshClient(id);
        return toVO(e);
    }

    /** 下拉选项，只返回 ACTIVE 服务商 */
    public List<ServiceProviderVO> options() {
        return mapper.selectList(
                new LambdaQueryWrapper<ServiceProviderEntity>()
                        .eq(ServiceProviderEntity::getProviderStatus, "ACTIVE")
                        .orderByDesc(BaseEntity::getUpdatedTime))
                .stream()
                .map(e -> {
                    // The VO is built by hand with three fields, so the key hints and every other
                    // field stay unset, unlike the VOs from toVO.
                    ServiceProviderVO vo = new ServiceProviderVO();
                    vo.setId(e.getId());
                    vo.setName(e.getName());
                    vo.setScopeLabel(e.getScopeLabel());
                    return vo;
                }).collect(Collectors.toList());
    }

    /** 按 id 取服务商实体（含密钥），id 为空时返回 null */
    public ServiceProviderEntity getById(Long id) {
        // Unlike getOrThrow this never throws: a null id or a missing row both return null, so
        // callers must check for it.
        return id != null ? mapper.selectById(id) : null;
    }

    private ServiceProviderEntity getOrThrow(Long id) {
        ServiceProviderEntity e = mapper.selectById(id);
        if (e == null) throw new BusinessException(404, "服务商不存在");
        return e;
    }

    private ServiceProviderVO toVO(ServiceProviderEntity e) {
        // Matching properties are copied first. A hint is set only for a key longer than 16
        // characters and is its first 8 characters, "****", then its last 8. For example, a
        // 40-character key shows 20 characters. Keys of 16 characters or fewer leave the hint
        // unset.
        ServiceProviderVO vo = BeanUtil.copyProperties(e, ServiceProviderVO.class);
        // 密钥只展示掩码
        String pk = e.getAppPrivateKey();
        if (pk != null && pk.length() > 16) {
            vo.setAppPrivateKeyHint(pk.substring(0, 8) + "****" + pk.substring(pk.length() - 8));
        }
        String pubk = e.getAlipayPublicKey();
        if (pubk != null && pubk.length() > 16) {
            vo.setAlipayPublicKeyHint(pubk.substring(0, 8) + "****" + pubk.substring(pubk.length() - 8));
        }
        return vo;
    }
}
