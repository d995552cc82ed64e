/*
 * Enterprise records are read and written through EnterpriseMapper, and each entity is turned into
 * an EnterpriseVO for callers. The all method picks the tenant scope from the caller's tenant,
 * admin flag and requested tenant, while list adds optional name and status filters with paging.
 * Lists use the shorter toListVO mapping; detail, listAll, create and update use the full toVO
 * mapping. create and update write the row and then re-read it by primary key, so the result shows
 * the stored state. When update sets an authenticated or activated status, it also fetches
 * enterprise details from Alipay and writes back the account id, name and alias.
 */
package com.payment.platform.module.payment.enterprise.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseCreateDTO;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseUpdateDTO;
import com.payment.platform.module.payment.enterprise.dto.EnterpriseVO;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.system.tenant.tools.TenantConstants;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EnterpriseService {

    /**
     * Only the Alipay lookup branch in update logs through this.
     */
    private static final Logger log = LoggerFactory.getLogger(EnterpriseService.class);
    private final EnterpriseMapper enterpriseMapper;
    /**
     * Only update uses this, to fetch remote enterprise details by enterpriseId.
     */
    private final AlipayEnterpriseService alipayEnterpriseService;

    /**
     * The checks run in order: an allowed requested tenant, then the admin case, then the caller's
     * own tenant. For example, a non-admin with JWT tenant 5 who asks for tenant 7 fails the first
     * check and falls through to a query for tenant 5. A null or system JWT tenant gets an empty
     * list.
     */
    public List<EnterpriseVO> all(Long jwtTenantId, boolean isAdmin, Long requestTenantId) {
        // 管理员或本租户请求指定 tenantId 时按该租户查询
        if (requestTenantId != null && (isAdmin || requestTenantId.equals(jwtTenantId))) {
            List<EnterpriseEntity> models = enterpriseMapper.selectList(
                    new LambdaQueryWrapper<EnterpriseEntity>()
                            .eq(PaymentTenantBaseEntity::getTenantId, requestTenantId));
            // A null result from the mapper becomes an immutable empty list, so callers never get
            // null back.
            return models == null ? List.of() : models.stream().map(this::toListVO).collect(Collectors.toList());
        }
        if (isAdmin) {
            // A null wrapper adds no condition, so admins see enterprises from every tenant.
            List<EnterpriseEntity> models = enterpriseMapper.selectList(null);
            return models == null ? List.of() : models.stream().map(this::toListVO).collect(Collectors.toList());
        }
        // 非admin且无有效tenantId（为空或为1）→ 返回空
        if (jwtTenantId == null || TenantConstants.SYSTEM_TENANT_ID.equals(jwtTenantId)) {
            return List.of();
        }
        List<EnterpriseEntity> models = enterpriseMapper.selectList(
                new LambdaQueryWrapper<EnterpriseEntity>()
                        .eq(PaymentTenantBaseEntity::getTenantId, jwtTenantId));
        return models == null ? List.of() : models.stream().map(this::toListVO).collect(Collectors.toList());
    }

    /**
     * A null or blank name or status adds no filter. The name is matched with LIKE, and rows are
     * sorted by highest id first.
     */
    public PageResult<EnterpriseVO> list(int pageNo, int pageSize, String name, String status) {
        LambdaQueryWrapper<EnterpriseEntity> w = new LambdaQueryWrapper<>();
        if (name != null && !name.isBlank()) w.like(EnterpriseEntity::getName, name);
        if (status != null && !status.isBlank()) w.eq(PaymentBaseEntity::getStatus, status);
        w.orderByDesc(PaymentBaseEntity::getId);
        Page<EnterpriseEntity> p = new Page<>(pageNo, pageSize);
        Page<EnterpriseEntity> r = enterpriseMapper.selectPage(p, w);
        List<EnterpriseVO> items = r.getRecords().stream().map(this::toListVO).collect(Collectors.toList());
        // The page number and size echo the request values, while the total comes from the paged
        // query.
        return PageResult.of(pageNo, pageSize, r.getTotal(), items);
    }

    /**
     * Returns the full VO, or throws a 404 BusinessException when no row has this enterpriseId.
     */
    public EnterpriseVO detail(String enterpriseId) {
        EnterpriseEntity e = enterpriseMapper.selectOne(
                new LambdaQueryWrapper<EnterpriseEntity>()
                        .eq(EnterpriseEntity::getEnterpriseId, enterpriseId));
        if (e == null) throw new BusinessException(404, "企业不存在");
        return toVO(e);
    }

    /**
     * Returns every row with full fields and no tenant filter. Unlike all, it has no null guard on
     * the mapper result.
     */
    public List<EnterpriseVO> listAll() {
        return enterpriseMapper.selectList(null).stream().map(this::toVO).collect(Collectors.toList());
    }

    @Transactional
    public EnterpriseVO create(EnterpriseCreateDTO dto) {
        // The duplicate check runs only when an enterpriseId is given, so a create without an id
        // skips it.
        if (dto.getEnterpriseId() != null && enterpriseMapper.exists(
                new LambdaQueryWrapper<EnterpriseEntity>()
                        .eq(EnterpriseEntity::getEnterpriseId, dto.getEnterpriseId()))) {
            throw new BusinessException(400, "企业已存在");
        }
        // Only these DTO fields are copied. Identity fields and the Alipay-derived fields stay
        // unset until update sets them.
        EnterpriseEntity e = new EnterpriseEntity();
        e.setEnterpriseId(dto.getEnterpriseId());
        e.setName(dto.getEnterpriseName());
        e.setSignFundWay(dto.getSignFundWay());
        e.setStatus(dto.getStatus());
        e.setDescription(dto.getDescription());
        e.setServiceProviderId(dto.getServiceProviderId());
        e.setScopeLabel(dto.getScopeLabel());
        e.setBusinessLicense(dto.getBusinessLicense());
        e.setBusinessScenario(dto.getBusinessScenario());
        e.setBusinessContracts(dto.getBusinessContracts());
        e.setLegalRepIdPhoto(dto.getLegalRepIdPhoto());
        enterpriseMapper.insert(e);
        // Insert writes the generated id back into e. Re-reading by that id returns the row as
        // stored.
        return toVO(enterpriseMapper.selectById(e.getId()));
    }

    @Transactional
    public EnterpriseVO update(String enterpriseId, EnterpriseUpdateDTO dto) {
        // The path enterpriseId finds the row. A non-null dto enterpriseId below can change it.
        EnterpriseEntity e = enterpriseMapper.selectOne(
                new LambdaQueryWrapper<EnterpriseEntity>()
                        .eq(EnterpriseEntity::getEnterpriseId, enterpriseId));
        if (e == null) throw new BusinessException(404, "企业不存在");
        // A null DTO field means leave it unchanged, so this method cannot clear a column to null.
        if (dto.getEnterpriseId() != null) e.setEnterpriseId(dto.getEnterpriseId());
        if (dto.getEnterpriseName() != null) e.setName(dto.getEnterpriseName());
        if (dto.getIdentityType() != null) e.setIdentityType(dto.getIdentityType());
        if (dto.getIdentity() != null) e.setIdentity(dto.getIdentity());
        if (dto.getIdentityOpenId() != null) e.setIdentityOpenId(dto.getIdentityOpenId());
        if (dto.getSignFundWay() != null) e.setSignFundWay(dto.getSignFundWay());
        if (dto.getStatus() != null) e.setStatus(dto.getStatus());
        if (dto.getDescription() != null) e.setDescription(dto.getDescription());
        if (dto.getBusinessLicense() != null) e.setBusinessLicense(dto.getBusinessLicense());
        if (dto.getBusinessScenario() != null) e.setBusinessScenario(dto.getBusinessScenario());
        if (dto.getBusinessContracts() != null) e.setBusinessContracts(dto.getBusinessContracts());
        if (dto.getLegalRepIdPhoto() != null) e.setLegalRepIdPhoto(dto.getLegalRepIdPhoto());
        // The DTO changes are saved first, so they stay in the row even if the Alipay response is
        // empty.
        enterpriseMapper.updateById(e);

        // 当状态为企业已认证或企业已激活时，从支付宝平台查询完整企业信息
        if (dto.getStatus() != null &&
            ("ENTERPRISE_ACTIVATED".equals(dto.getStatus()) || "ENTERPRISE_AUTH".equals(dto.getStatus()))) {
            // The check uses the status from this request, so a row already in one of these
            // statuses is not refreshed unless the request sends it again. The lookup uses the
            // possibly updated enterpriseId.
            log.info("从支付宝平台查询企业详情: enterprise_id={}", e.getEnterpriseId());
            Map<String, Object> info = alipayEnterpriseService.queryEnterpriseDetail(e.getEnterpriseId());
            // A null or empty response skips the second write.
            if (info != null && !info.isEmpty()) {
                // 回填 account_id、enterprise_name 等字段
                if (info.get("account_id") != null) e.setAccountId((String) info.get("account_id"));
                if (info.get("enterprise_name") != null) e.setName((String) info.get("enterprise_name"));
                if (info.get("enterprise_alias") != null) e.setShortName((String) info.get("enterprise_alias"));
                // The second write happens in the same transaction as the first.
                enterpriseMapper.updateById(e);
            }
        }
        return toVO(enterpriseMapper.selectById(e.getId()));
    }

    /**
     * A short mapping used by all and list. It leaves out id, outBizNo, the invite URLs and times,
     * identity fields, baseInfo, profiles, remark and updatedTime.
     */
    private EnterpriseVO toListVO(EnterpriseEntity e) {
        EnterpriseVO vo = new EnterpriseVO();
        vo.setAccountId(e.getAccountId());
        vo.setEnterpriseId(e.getEnterpriseId());
        vo.setEnterpriseName(e.getName());
        vo.setShortName(e.getShortName());
        vo.setStatus(e.getStatus());
        vo.setCreatedTime(e.getCreatedTime());
        vo.setServiceProviderId(e.getServiceProviderId());
        vo.setScopeLabel(e.getScopeLabel());
        vo.setBusinessLicense(e.getBusinessLicense());
        vo.setBusinessScenario(e.getBusinessScenario());
        vo.setBusinessContracts(e.getBusinessContracts());
        vo.setLegalRepIdPhoto(e.getLegalRepIdPhoto());
        return vo;
    }

    /**
     * The full mapping, which copies every field that toListVO copies plus the detail fields.
     */
    private EnterpriseVO toVO(EnterpriseEntity e) {
        EnterpriseVO vo = new EnterpriseVO();
        vo.setId(e.getId());
        vo.setEnterpriseId(e.getEnterpriseId());
        vo.setOutBizNo(e.getOutBizNo());
        vo.setAccountId(e.getAccountId());
        vo.setEnterpriseName(e.getName());
        vo.setShortName(e.getShortName());
        vo.setStatus(e.getStatus());
        vo.setSignUrl(e.getSignUrl());
        vo.setPcInviteUrl(e.getPcInviteUrl());
        vo.setInviteTime(e.getInviteTime());
        vo.setExpireTime(e.getExpireTime());
        vo.setIdentityType(e.getIdentityType());
        vo.setIdentity(e.getIdentity());
        vo.setIdentityOpenId(e.getIdentityOpenId());
        vo.setRegisterMode(e.getRegisterMode());
        vo.setSignFundWay(e.getSignFundWay());
        vo.setBaseInfo(e.getBaseInfo());
        vo.setProfiles(e.getProfiles());
        vo.setRemark(e.getRemark());
        vo.setCreatedTime(e.getCreatedTime());
        vo.setUpdatedTime(e.getUpdatedTime());
        vo.setServiceProviderId(e.getServiceProviderId());
        vo.setScopeLabel(e.getScopeLabel());
        vo.setBusinessLicense(e.getBusinessLicense());
        vo.setBusinessScenario(e.getBusinessScenario());
        vo.setBusinessContracts(e.getBusinessContracts());
        vo.setLegalRepIdPhoto(e.getLegalRepIdPhoto());
        return vo;
    }
}
