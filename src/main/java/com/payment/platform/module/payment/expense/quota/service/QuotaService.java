/*
 * Keeps local expense-quota rows and their change log in step with Alipay's expense-control quota
 * API. Read methods query the quota table through MyBatis-Plus and copy entities into view
 * objects. Create, update, delete and adjust work on rows keyed by quotaId, and update and adjust
 * push total or available changes to Alipay as ADD or DEDUCT amounts in cents. The provider-facing
 * expense methods take snake_case maps and call Alipay; create then stores a local row, and delete
 * removes one by out_biz_no whatever Alipay answers. outsourceNotify relays consumption to Alipay
 * and then moves the matching local row's available amount, logging each move so that a repeated
 * outSourceId is skipped.
 */
package com.payment.platform.module.payment.expense.quota.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alipay.api.domain.AlipayEbppInvoiceExpensecomsueOutsourceNotifyModel;
import com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolQuotaCreateModel;
import com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolQuotaModifyModel;
import com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolQuotaQueryModel;
import com.alipay.api.request.AlipayEbppInvoiceExpensecomsueOutsourceNotifyRequest;
import com.alipay.api.request.AlipayEbppInvoiceExpensecontrolQuotaCreateRequest;
import com.alipay.api.request.AlipayEbppInvoiceExpensecontrolQuotaModifyRequest;
import com.alipay.api.request.AlipayEbppInvoiceExpensecontrolQuotaQueryRequest;
import com.alipay.api.response.AlipayEbppInvoiceExpensecomsueOutsourceNotifyResponse;
import com.alipay.api.response.AlipayEbppInvoiceExpensecontrolQuotaCreateResponse;
import com.alipay.api.response.AlipayEbppInvoiceExpensecontrolQuotaModifyResponse;
import com.alipay.api.response.AlipayEbppInvoiceExpensecontrolQuotaQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;
import com.payment.platform.module.payment.expense.entity.QuotaChangeLogEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaChangeLogMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.expense.quota.dto.QuotaAdjustDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaChangeLogVO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaCreateDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaQueryDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaUpdateDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaVO;
import com.payment.platform.module.payment.expense.quota.enums.QuotaStatus;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The self field holds the bean injected by Spring and resolved lazily, so adjust reaches
 * adjustInternal through that reference instead of a plain this call.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class QuotaService {

    private final QuotaMapper quotaMapper;
    private final QuotaChangeLogMapper changeLogMapper;
    /**
     * Every Alipay call asks this factory for a client; outsourceNotify passes the enterprise id
     * and the other callers pass a typed null.
     */
    private final AlipayClientFactory alipayClientFactory;
    /**
     * Read only by syncLocalQuotaAfterNotify, to find the institution of the rule named by
     * standard_id.
     */
    private final ExpenseRuleMapper ruleMapper;

    /** 注入自身代理，供内部调用带事务的 adjustInternal 方法 */
    @Lazy
    @Autowired
    private QuotaService self;

    // ==================== 查询 ====================

    /** 分页查询（工号/机构/状态） */
    public PageResult<QuotaVO> page(int pageNo, int pageSize, QuotaQueryDTO query) {
        // Filters come from buildQuery, ordered by newest update first; each entity is copied
        // field by field into a QuotaVO, and the page number and size are echoed back as given.
        Page<QuotaEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<QuotaEntity> w = buildQuery(query);
        w.orderByDesc(QuotaEntity::getUpdatedTime);
        Page<QuotaEntity> result = quotaMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, QuotaVO.class)).collect(Collectors.toList()));
    }

    /** 不分页查询 */
    public List<QuotaVO> list(QuotaQueryDTO query) {
        // Uses the same filters as page but with no paging or ordering, so a null or empty query
        // returns every row.
        return quotaMapper.selectList(buildQuery(query)).stream()
                .map(e -> BeanUtil.copyProperties(e, QuotaVO.class)).collect(Collectors.toList());
    }

    /** 按 quotaId 查询详情 */
    public QuotaVO detail(String quotaId) {
        // Throws the 404 BusinessException from requireByQuotaId when no row has this quotaId.
        return BeanUtil.copyProperties(requireByQuotaId(quotaId), QuotaVO.class);
    }

    /** 查员工记录 */
    public List<QuotaVO> employeeRecords(String employeeId) {
        // Unlike buildQuery, the employee filter is always applied, even when the id is blank.
        return quotaMapper.selectList(new LambdaQueryWrapper<QuotaEntity>()
                        .eq(QuotaEntity::getEmployeeId, employeeId)
                        .orderByDesc(QuotaEntity::getUpdatedTime))
                .stream().map(e -> BeanUtil.copyProperties(e, QuotaVO.class)).collect(Collectors.toList());
    }

    // ==================== 写入（调支付宝 + 本地记录） ====================

    @Transactional
    public QuotaVO create(QuotaCreateDTO dto) {
        // 生成业务主键
        String quotaId = UUID.randomUUID().toString().replace("-", "");

        // Only the local table is written here; no Alipay call is made. Fields are copied from the
        // DTO by name, then quotaId, status and amounts are filled in.
        QuotaEntity entity = BeanUtil.copyProperties(dto, QuotaEntity.class);
        entity.setQuotaId(quotaId);
        // A missing status defaults to active.
        entity.setStatus(dto.getStatus() != null ? dto.getStatus() : QuotaStatus.QUOTA_ACTIVE.getValue());
        if (entity.getAvailableAmount() == null) {
            // Available starts equal to total when not given; for example, total 500 with no
            // available amount gives available 500.
            entity.setAvailableAmount(entity.getTotalAmount());
        }
        // 如果调用方没传 outBizNo，自动生成一个
        if (entity.getOutBizNo() == null) {
            entity.setOutBizNo(UUID.randomUUID().toString().replace("-", ""));
        }

        // The insert fills the entity's database id, and the re-read below uses it so that the
        // returned view reflects the stored row.
        quotaMapper.insert(entity);
        log.info("额度创建成功(本地), quotaId={}, employeeId={}, totalAmount={}",
                quotaId, dto.getEmployeeId(), dto.getTotalAmount());
        return BeanUtil.copyProperties(quotaMapper.selectById(entity.getId()), QuotaVO.class);
    }

    @Transactional
    public QuotaVO update(QuotaUpdateDTO dto) {
        // An unknown id ends in a 404 before anything is written.
        QuotaEntity exist = requireById(dto.getId());
        // The old total is saved before the copy overwrites it, so the change can be measured
        // afterwards.
        BigDecimal oldTotalAmount = exist.getTotalAmount();
        // All DTO fields are copied onto the loaded row except id and quotaId, so the row's
        // identity and its Alipay quota id stay fixed.
        BeanUtil.copyProperties(dto, exist, "id", "quotaId");
        // The local row is written before Alipay is called. A BusinessException thrown below is
        // unchecked, so the surrounding transaction rolls this write back.
        quotaMapper.updateById(exist);

        BigDecimal newTotalAmount = exist.getTotalAmount();
        // 总额度如果变化，调用支付宝同步
        if (newTotalAmount != null && oldTotalAmount != null && newTotalAmount.compareTo(oldTotalAmount) != 0) {
            // Sync runs only when both totals are non-null and differ by value; compareTo ignores
            // scale, so 500 and 500.00 count as equal and nothing is sent.
            try {
                BigDecimal delta = newTotalAmount.subtract(oldTotalAmount);
                // The sign of the difference picks the action and its absolute value is sent; for
                // example, 500 to 450.5 gives delta -49.5, action DEDUCT and amount "4950".
                String action = delta.compareTo(BigDecimal.ZERO) > 0 ? "ADD" : "DEDUCT";

                AlipayEbppInvoiceExpensecontrolQuotaModifyModel model = new AlipayEbppInvoiceExpensecontrolQuotaModifyModel();
                model.setQuotaId(exist.getQuotaId());
                model.setAction(action);
                // Each update sends a fresh outer source id, so Alipay treats a repeated update as
                // a new change.
                model.setOuterSourceId(UUID.randomUUID().toString().replace("-", ""));
                model.setEnterpriseId(exist.getEnterpriseId());
                // 支付宝金额字段单位为"分"，需将元转换为整数分
                model.setAmount(
                        String.valueOf(delta.abs().multiply(new BigDecimal("100")).setScale(0, RoundingMode.DOWN).longValue()));

                AlipayEbppInvoiceExpensecontrolQuotaModifyRequest request = new AlipayEbppInvoiceExpensecontrolQuotaModifyRequest();
                request.setBizModel(model);
                AlipayEbppInvoiceExpensecontrolQuotaModifyResponse response =
                        alipayClientFactory.getClient((String) null).execute(request);

                // A null response and an unsuccessful one both end in a 400 BusinessException,
                // which rolls back the local write.
                if (response == null) {
                    throw new BusinessException(400, "支付宝更新额度失败: 无响应");
                }
                if (!response.isSuccess()) {
                    log.error("支付宝更新额度失败: code={}, msg={}, subMsg={}",
                            response.getCode(), response.getMsg(), response.getSubMsg());
                    // The message uses subMsg and falls back to msg when subMsg is null.
                    throw new BusinessException(400, "支付宝更新额度失败: " +
                            (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
                }

                log.info("支付宝额度同步成功: quotaId={}, action={}, amount={}", exist.getQuotaId(), action, delta.abs());
            } catch (com.alipay.api.AlipayApiException e) {
                log.error("支付宝更新额度异常", e);
                // SDK exceptions become a 400 BusinessException, so they also roll the update
                // back.
                throw new BusinessException(400, "支付宝更新额度异常: " + e.getMessage());
            }
        }

        log.info("额度更新成功, id={}, quotaId={}", dto.getId(), exist.getQuotaId());
        // The row is re-read by id so the result reflects what was stored.
        return BeanUtil.copyProperties(quotaMapper.selectById(dto.getId()), QuotaVO.class);
    }

    @Transactional
    public void delete(String quotaId) {
        // A quotaId that is not found gives a 404. Only local data is removed; Alipay is not
        // called.
        QuotaEntity entity = requireByQuotaId(quotaId);
        // 级联删变更记录
        changeLogMapper.delete(new LambdaQueryWrapper<QuotaChangeLogEntity>().eq(QuotaChangeLogEntity::getQuotaId, quotaId));
        // Change-log rows are deleted first and the quota row second, both inside the same
        // transaction.
        quotaMapper.deleteById(entity.getId());
        log.info("额度删除成功(本地), quotaId={}", quotaId);
    }

    /** 调整额度（先调支付宝新增/扣减额度，再本地写入变更日志；带重试机制） */
    public void adjust(String quotaId, QuotaAdjustDTO dto) {
        // There are three attempts in total. Only an exception whose cause chain holds a
        // MybatisPlusException is retried; anything else is rethrown at once. For example, two
        // conflicts followed by a success returns after the third call, while three conflicts
        // rethrow the last one.
        int maxRetries = 3;
        // 各次重试共用同一 outer_source_id：本地写入失败后重试再调支付宝时按它幂等，不会重复调整
        String outerSourceId = UUID.randomUUID().toString().replace("-", "");
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                // The call goes through self rather than this, so it reaches adjustInternal
                // through the Spring bean reference; a normal return ends the retry loop.
                self.adjustInternal(quotaId, dto, outerSourceId);
                return;
            } catch (Exception e) {
                // On the last attempt, or for any other failure such as a BusinessException from
                // Alipay, the original exception propagates unchanged.
                if (attempt == maxRetries - 1 || !hasOptimisticLockFailure(e)) {
                    throw e;
                }
                log.warn("乐观锁冲突，重试 {}/{}, quotaId={}", attempt + 1, maxRetries, quotaId);
            }
        }
    }

    /** 实际执行调整（带 @Transactional，供 self 代理调用） */
    @Transactional
    void adjustInternal(String quotaId, QuotaAdjustDTO dto, String outerSourceId) {
        // dto.amount is the target available amount, not a delta. Its difference from the current
        // available amount drives both the new total and the Alipay call.
        QuotaEntity entity = requireByQuotaId(quotaId);

        // Null stored amounts count as zero, so a fresh row adjusted to 100 gives diff +100.
        BigDecimal beforeAvailable = entity.getAvailableAmount() != null ? entity.getAvailableAmount() : BigDecimal.ZERO;
        BigDecimal beforeTotal = entity.getTotalAmount() != null ? entity.getTotalAmount() : BigDecimal.ZERO;

        BigDecimal afterAvailable = dto.getAmount();
        if (afterAvailable == null) {
            throw new BusinessException(400, "目标额度金额不能为空");
        }
        if (afterAvailable.compareTo(BigDecimal.ZERO) < 0) {
            throw new BusinessException(400, "调整后可用额度不能为负数");
        }

        // For example, available 300 and total 500 with target 100 give diff -200 and total 300;
        // target 800 gives diff +500 and total 1000.
        BigDecimal diff = afterAvailable.subtract(beforeAvailable);

        // 总额度：增加时同步增加，减少时同步减少（不低于 0）
        BigDecimal afterTotal;
        if (diff.compareTo(BigDecimal.ZERO) > 0) {
            afterTotal = beforeTotal.add(diff);
        } else {
            // A cut larger than the total floors the total at zero; for example, total 150 and
            // available 300 with target 0 give 150 - 300 = -150, stored as 0.
            afterTotal = beforeTotal.add(diff).max(BigDecimal.ZERO);
        }

        // ========== 调支付宝 modify 接口同步额度 ==========
        if (diff.compareTo(BigDecimal.ZERO) != 0) {
            // A zero diff skips Alipay entirely, and the method only writes the local row and the
            // log.
            try {
                AlipayEbppInvoiceExpensecontrolQuotaModifyModel model = new AlipayEbppInvoiceExpensecontrolQuotaModifyModel();
                model.setQuotaId(quotaId);
                // diff > 0 加额度，diff < 0 减额度
                model.setAction(diff.compareTo(BigDecimal.ZERO) > 0 ? "ADD" : "DEDUCT");
                // outer_source_id 由 adjust 生成，各次重试共用
                model.setOuterSourceId(outerSourceId);
                // Action and amount follow the same sign and cents rules as update, e.g. diff
                // -0.015 sends DEDUCT with amount "1".
                model.setEnterpriseId(entity.getEnterpriseId());
                // 支付宝金额字段单位为"分"，需将元转换为整数分
                model.setAmount(
                        String.valueOf(diff.abs().multiply(new BigDecimal("100")).setScale(0, RoundingMode.DOWN).longValue()));

                AlipayEbppInvoiceExpensecontrolQuotaModifyRequest request = new AlipayEbppInvoiceExpensecontrolQuotaModifyRequest();
                request.setBizModel(model);

                AlipayEbppInvoiceExpensecontrolQuotaModifyResponse response = alipayClientFactory.getClient((String) null).execute(request);

                // 调支付宝返回后，确认再判断是否异常
                if (!response.isSuccess()) {
                    String subMsg = response.getSubMsg() != null ? response.getSubMsg() : response.getMsg();
                    log.error("支付宝额度调整失败: code={}, msg={}, subCode={}, subMsg={}",
                            response.getCode(), response.getMsg(),
                            response.getSubCode(), response.getSubMsg());
                    throw new BusinessException(400, "支付宝额度调整失败: " + subMsg);
                }

                log.info("支付宝额度调整成功, quotaId={}, action={}, amount={}", quotaId, model.getAction(), model.getAmount());
            } catch (BusinessException e) {
                // A BusinessException is rethrown as is, keeping its 400 code instead of being
                // wrapped as a 500 by the next catch.
                throw e;
            } catch (Exception e) {
                log.error("支付宝额度调整异常", e);
                // SDK errors and any other unexpected exception become a 500. Nothing local has
                // been written at this point, so the row is unchanged.
                throw new BusinessException(500, "支付宝额度调整异常: " + e.getMessage());
            }
        }

        // 支付宝调整成功（或无需调整），再更新本地数据并写入变更日志
        entity.setAvailableAmount(afterAvailable);
        // Local changes happen only after Alipay accepts the adjustment, so a local failure leaves
        // Alipay already adjusted; the retry in adjust then resends the same outer source id.
        entity.setTotalAmount(afterTotal);
        // Zero available marks the row exhausted; a positive amount reactivates an exhausted row
        // and leaves any other status as it was.
        if (afterAvailable.compareTo(BigDecimal.ZERO) == 0) {
            entity.setStatus(QuotaStatus.QUOTA_EXHAUSTED.getValue());
        } else if (QuotaStatus.QUOTA_EXHAUSTED.getValue().equals(entity.getStatus())) {
            entity.setStatus(QuotaStatus.QUOTA_ACTIVE.getValue());
        }
        quotaMapper.updateById(entity);

        QuotaChangeLogEntity logEntry = new QuotaChangeLogEntity();
        logEntry.setQuotaId(quotaId);
        logEntry.setEmployeeId(entity.getEmployeeId());
        logEntry.setInstitutionId(entity.getInstitutionId());
        // Each adjust logs ADJUST_SET with the signed diff and the available amounts before and
        // after; the total is not logged.
        logEntry.setChangeType("ADJUST_SET");
        logEntry.setCouponName(dto.getCouponName());
        logEntry.setChangeAmount(diff);
        logEntry.setBeforeAmount(beforeAvailable);
        logEntry.setAfterAmount(afterAvailable);
        logEntry.setChangeDesc(dto.getChangeDesc());
        changeLogMapper.insert(logEntry);

        log.info("额度调整成功, quotaId={}, changeType=ADJUST_SET, diff={}, avail: {}->{}, total: {}->{}",
                quotaId, diff, beforeAvailable, afterAvailable, beforeTotal, afterTotal);
    }

    /** 判断异常链中是否包含 MybatisPlusException（视为乐观锁冲突） */
    private boolean hasOptimisticLockFailure(Throwable e) {
        // Walks the cause chain starting from the exception itself and matches by class-name
        // substring, so no MyBatis-Plus type is referenced and any class whose name contains
        // MybatisPlusException counts.
        Throwable cause = e;
        while (cause != null) {
            if (cause.getClass().getName().contains("MybatisPlusException")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    // ==================== 变更日志 ====================

    /** 查某额度记录的时间轴 */
    public List<QuotaChangeLogVO> changes(String quotaId) {
        // Returns every change-log row for the quotaId, newest first. There is no existence check,
        // so an unknown id gives an empty list.
        return changeLogMapper.selectList(new LambdaQueryWrapper<QuotaChangeLogEntity>()
                        .eq(QuotaChangeLogEntity::getQuotaId, quotaId)
                        .orderByDesc(QuotaChangeLogEntity::getCreatedTime))
                .stream().map(e -> BeanUtil.copyProperties(e, QuotaChangeLogVO.class))
                .collect(Collectors.toList());
    }

    /** 分页查变更日志 */
    public PageResult<QuotaChangeLogVO> changeLogPage(int pageNo, int pageSize, String quotaId) {
        Page<QuotaChangeLogEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<QuotaChangeLogEntity> w = new LambdaQueryWrapper<>();
        // A blank quotaId drops the filter and pages through all change logs.
        if (StrUtil.isNotBlank(quotaId)) {
            w.eq(QuotaChangeLogEntity::getQuotaId, quotaId);
        }
        w.orderByDesc(QuotaChangeLogEntity::getCreatedTime);
        Page<QuotaChangeLogEntity> result = changeLogMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, QuotaChangeLogVO.class))
                        .collect(Collectors.toList()));
    }

    // ==================== 服务商接口 ====================

    /**
     * 创建费用报销
     */
    @Transactional
    public Map<String, Object> expenseCreate(Map<String, Object> data) {
        // The caller's outer_source_id doubles as the local out_biz_no; without one, a random
        // 32-character hex id is used.
        String outBizNo = data.get("outer_source_id") != null
                ? (String) data.get("outer_source_id")
                : UUID.randomUUID().toString().replace("-", "");

        try {
            AlipayEbppInvoiceExpensecontrolQuotaCreateModel model = new AlipayEbppInvoiceExpensecontrolQuotaCreateModel();
            if (data.get("target_type") != null) model.setTargetType((String) data.get("target_type"));
            if (data.get("target_id") != null) model.setTargetId((String) data.get("target_id"));
            if (data.get("enterprise_id") != null) model.setEnterpriseId((String) data.get("enterprise_id"));
            model.setOuterSourceId(outBizNo);
            // Quota type defaults to CAP and share mode to "0" when the map omits them.
            model.setQuotaType(data.get("quota_type") != null ? (String) data.get("quota_type") : "CAP");
            model.setShareMode(data.get("share_mode") != null ? (String) data.get("share_mode") : "0");

            AlipayEbppInvoiceExpensecontrolQuotaCreateRequest request = new AlipayEbppInvoiceExpensecontrolQuotaCreateRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceExpensecontrolQuotaCreateResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);

            // A failed Alipay response throws before anything is stored locally.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "支付宝创建费用报销失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }
            // 成功后本地记一条额度，修改/删除按 out_biz_no 查找它
            QuotaEntity local = new QuotaEntity();
            // The local row keeps Alipay's returned quota id and the outBizNo; no employee,
            // institution or amounts are set on it.
            local.setQuotaId(response.getQuotaId());
            local.setOutBizNo(outBizNo);
            local.setEnterpriseId(model.getEnterpriseId());
            local.setTargetType(model.getTargetType());
            local.setTargetId(model.getTargetId());
            local.setQuotaType(model.getQuotaType());
            local.setStatus(QuotaStatus.QUOTA_ACTIVE.getValue());
            // The insert comes after Alipay has created the quota, so a local failure leaves that
            // quota in place on Alipay's side.
            quotaMapper.insert(local);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("out_biz_no", outBizNo);
            result.put("quota_id", response.getQuotaId());
            log.info("费用报销创建成功, outBizNo={}, quotaId={}", outBizNo, response.getQuotaId());
            return result;
        } catch (com.alipay.api.AlipayApiException e) {
            // SDK exceptions become a 400; a failure response rejected above also stays a 400 and
            // carries Alipay's message.
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    /**
     * 查询费用报销
     */
    public Map<String, Object> expenseQuery(Map<String, Object> data) {
        try {
            AlipayEbppInvoiceExpensecontrolQuotaQueryModel model = new AlipayEbppInvoiceExpensecontrolQuotaQueryModel();
            if (data.get("owner_type") != null) model.setOwnerType((String) data.get("owner_type"));
            // Page size and number are read through toString, so numbers and numeric strings both
            // work, and they default to 20 and 1. A non-numeric value throws
            // NumberFormatException, which the catch below does not convert.
            model.setPageSize(data.get("page_size") != null ? Long.valueOf(data.get("page_size").toString()) : 20L);
            model.setPageNum(data.get("page_num") != null ? Long.valueOf(data.get("page_num").toString()) : 1L);
            if (data.get("enterprise_id") != null) model.setEnterpriseId((String) data.get("enterprise_id"));
            if (data.get("target_type") != null) model.setTargetType((String) data.get("target_type"));
            if (data.get("target_id") != null) model.setTargetId((String) data.get("target_id"));
            if (data.get("owner_id") != null) model.setOwnerId((String) data.get("owner_id"));

            AlipayEbppInvoiceExpensecontrolQuotaQueryRequest request = new AlipayEbppInvoiceExpensecontrolQuotaQueryRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceExpensecontrolQuotaQueryResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "支付宝查询费用报销失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("page_num", response.getPageNum());
            result.put("page_size", response.getPageSize());
            result.put("total_page_count", response.getTotalPageCount());
            // target_id and target_type are echoed from the request map, not taken from the
            // response.
            result.put("target_id", data.get("target_id"));
            result.put("target_type", data.get("target_type"));
            if (response.getExpenseQuotaInfoList() != null) {
                // total_quota sums quotaTotal over the returned list only, so it covers this page;
                // for example, "100" and "50.5" give "150.5". Entries without a total are skipped.
                java.math.BigDecimal totalQuota = java.math.BigDecimal.ZERO;
                for (com.alipay.api.domain.ExpenseQuotaInfo info : response.getExpenseQuotaInfoList()) {
                    if (info.getQuotaTotal() != null) {
                        totalQuota = totalQuota.add(new java.math.BigDecimal(info.getQuotaTotal()));
                    }
                }
                result.put("total_quota", totalQuota.toPlainString());
            }
            // When Alipay returns no list, both total_quota and page_data are left out of the
            // result.
            if (response.getExpenseQuotaInfoList() != null) {
                List<Map<String, Object>> pageData = new ArrayList<>();
                for (com.alipay.api.domain.ExpenseQuotaInfo info : response.getExpenseQuotaInfoList()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("quota_id", info.getQuotaId());
                    item.put("owner_id", info.getOwnerId());
                    item.put("owner_type", info.getOwnerType());
                    item.put("quota_type", info.getQuotaType());
                    // Alipay's used and available fields are renamed used_quota and remain_quota.
                    item.put("used_quota", info.getQuotaUsed());
                    item.put("remain_quota", info.getQuotaAvailable());
                    item.put("effective_start_date", info.getEffectiveStartDate());
                    item.put("effective_end_date", info.getEffectiveEndDate());
                    // A true freeze flag maps to FREEZE; a false or missing flag maps to ACTIVE.
                    item.put("status", info.getFreeze() != null && info.getFreeze() ? "FREEZE" : "ACTIVE");
                    pageData.add(item);
                }
                result.put("page_data", pageData);
            }

            log.info("费用报销查询成功, data={}", data);
            return result;
        } catch (com.alipay.api.AlipayApiException e) {
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    /**
     * 修改费用报销
     */
    public Map<String, Object> expenseModify(String outBizNo, Map<String, Object> data) {
        // 按 outBizNo 查本地记录
        QuotaEntity quota = quotaMapper.selectOne(
                new LambdaQueryWrapper<QuotaEntity>().eq(QuotaEntity::getOutBizNo, outBizNo));
        // The local row only has to exist. Every field sent to Alipay comes from the map, and
        // nothing local changes afterwards.
        if (quota == null) {
            throw new BusinessException(404, "额度不存在: outBizNo=" + outBizNo);
        }

        try {
            AlipayEbppInvoiceExpensecontrolQuotaModifyModel model = new AlipayEbppInvoiceExpensecontrolQuotaModifyModel();
            // quota_id, action, outer_source_id and enterprise_id are passed through as given,
            // even when absent.
            model.setQuotaId((String) data.get("quota_id"));
            model.setAction((String) data.get("action"));
            model.setOuterSourceId((String) data.get("outer_source_id"));
            model.setEnterpriseId((String) data.get("enterprise_id"));
            if (data.get("amount") != null) {
                // The amount is sent as its string form with no unit conversion, unlike update and
                // adjust, which convert yuan to cents.
                model.setAmount(data.get("amount").toString());
            }
            // share_mode is sent only when it is non-blank.
            if (StrUtil.isNotBlank((String) data.get("share_mode"))) {
                model.setShareMode((String) data.get("share_mode"));
            }

            AlipayEbppInvoiceExpensecontrolQuotaModifyRequest request = new AlipayEbppInvoiceExpensecontrolQuotaModifyRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceExpensecontrolQuotaModifyResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);

            // 调支付宝返回后，确认再判断是否异常
            if (response == null) {
                throw new BusinessException(400, "修改额度失败: 支付宝无响应");
            }
            if (!response.isSuccess()) {
                log.error("支付宝修改额度失败: code={}, msg={}, subMsg={}",
                        response.getCode(), response.getMsg(), response.getSubMsg());
                throw new BusinessException(400, "修改额度失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("out_biz_no", outBizNo);
            // quota_id in the result echoes the request map, not the local row.
            result.put("quota_id", data.get("quota_id"));
            result.put("result", true);
            log.info("费用报销修改成功, outBizNo={}", outBizNo);
            return result;
        } catch (com.alipay.api.AlipayApiException e) {
            log.error("支付宝修改额度异常", e);
            throw new BusinessException(400, "支付宝修改额度异常: " + e.getMessage());
        }
    }

    /**
     * 删除费用报销
     */
    @Transactional
    public void expenseDelete(String outBizNo) {
        // The lookup is by out_biz_no, so rows made by expenseCreate, create or
        // syncLocalQuotaAfterNotify can all be found here.
        QuotaEntity quota = quotaMapper.selectOne(
                new LambdaQueryWrapper<QuotaEntity>().eq(QuotaEntity::getOutBizNo, outBizNo));
        if (quota == null) {
            throw new BusinessException(404, "额度不存在: outBizNo=" + outBizNo);
        }

        // 调用支付宝删除费用报销额度
        try {
            // The delete model and request classes are loaded by name through reflection, so this
            // compiles against an SDK without them; a missing class is logged as unsupported.
            Class<?> deleteModelClass = Class.forName("com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolQuotaDeleteModel");
            Class<?> deleteRequestClass = Class.forName("com.alipay.api.request.AlipayEbppInvoiceExpensecontrolQuotaDeleteRequest");

            Object model = deleteModelClass.getDeclaredConstructor().newInstance();
            deleteModelClass.getMethod("setQuotaId", String.class).invoke(model, quota.getQuotaId());
            deleteModelClass.getMethod("setEnterpriseId", String.class).invoke(model, quota.getEnterpriseId());

            Object request = deleteRequestClass.getDeclaredConstructor().newInstance();
            deleteRequestClass.getMethod("setBizModel", com.alipay.api.AlipayObject.class).invoke(request, model);

            // execute is looked up on the client's runtime class with AlipayRequest as its
            // parameter type. getClient is called twice: once to get the class and once as the
            // target.
            Object response = alipayClientFactory.getClient((String) null).getClass()
                    .getMethod("execute", com.alipay.api.AlipayRequest.class)
                    .invoke(alipayClientFactory.getClient((String) null), request);

            // Success and failure are only logged; a null response logs nothing.
            if (response != null) {
                Method isSuccessMethod = response.getClass().getMethod("isSuccess");
                if (Boolean.TRUE.equals(isSuccessMethod.invoke(response))) {
                    log.info("支付宝删除额度成功: quotaId={}", quota.getQuotaId());
                } else {
                    log.warn("支付宝删除额度失败: quotaId={}, msg={}", quota.getQuotaId(),
                            response.getClass().getMethod("getMsg").invoke(response));
                }
            }
        } catch (ClassNotFoundException e) {
            log.warn("支付宝删除额度失败(SDK不支持QuotaDeleteModel): quotaId={}, error={}",
                    quota.getQuotaId(), e.getMessage());
        } catch (Exception e) {
            // Any reflection or SDK failure is also only logged, so the local delete below still
            // runs. Unlike delete, change-log rows for this quota are left in place.
            log.warn("支付宝删除额度失败: quotaId={}, error={}", quota.getQuotaId(), e.getMessage());
        }

        // 本地物理删除
        quotaMapper.deleteById(quota.getId());
        log.info("费用报销已删除(本地), outBizNo={}", outBizNo);
    }

    /**
     * 外部消费额度同步
     */
    @Transactional
    public void outsourceNotify(Map<String, Object> data) {
        // Six fields are required; if any is missing, the method fails with a 400 before Alipay is
        // called.
        String enterpriseId = (String) data.get("enterprise_id");
        String employeeId = (String) data.get("employee_id");
        String standardId = (String) data.get("standard_id");
        String outSourceId = (String) data.get("out_source_id");
        String dealTime = (String) data.get("deal_time");
        Object amountRaw = data.get("amount");

        if (enterpriseId == null || employeeId == null || standardId == null
                || outSourceId == null || dealTime == null || amountRaw == null) {
            throw new BusinessException(400, "外部消费额度同步参数不完整");
        }

        // amount 支持元（可带负数）
        java.math.BigDecimal amountYuan;
        // Numbers go through doubleValue and BigDecimal.valueOf, so 12.5 stays 12.5; other values
        // are parsed from their string form.
        if (amountRaw instanceof Number) {
            amountYuan = java.math.BigDecimal.valueOf(((Number) amountRaw).doubleValue());
        } else {
            amountYuan = new java.math.BigDecimal(amountRaw.toString());
        }
        // 支付宝金额字段单位为"分"，需将元转换为整数分（向下取整）
        long amountCents = amountYuan.abs().multiply(new java.math.BigDecimal("100"))
                .setScale(0, java.math.RoundingMode.DOWN).longValue();
        // Alipay receives a positive cent amount plus an offset flag; for example, -12.345 gives
        // 1234 cents and isOffSet 1, while 20 gives 2000 and 0.
        int isOffSet = amountYuan.compareTo(java.math.BigDecimal.ZERO) < 0 ? 1 : 0;

        // 调用支付宝外部消费额度同步接口
        try {
            AlipayEbppInvoiceExpensecomsueOutsourceNotifyModel model =
                    new AlipayEbppInvoiceExpensecomsueOutsourceNotifyModel();
            model.setEnterpriseId(enterpriseId);
            model.setEmployeeId(employeeId);
            model.setStandardId(standardId);
            model.setAmount(amountCents);
            model.setIsOffSet((long) isOffSet);
            model.setOutSourceId(outSourceId);
            try {
                // A deal_time not in yyyy-MM-dd HH:mm:ss format leaves the model's deal time
                // unset, and the call goes on.
                model.setDealTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dealTime));
            } catch (Exception e) {
                // ignore
            }
            // Optional fields are set only when present in the map.
            if (data.get("account_id") != null) model.setAccountId((String) data.get("account_id"));
            if (data.get("agreement_no") != null) model.setAgreementNo((String) data.get("agreement_no"));
            if (data.get("employee_id_type") != null) {
                // employee_id_type may come as a number or a string; a non-numeric value is left out.
                try { model.setEmployeeIdType(Long.valueOf(data.get("employee_id_type").toString())); } catch (Exception e) {}
            }
            if (data.get("employee_open_id") != null) model.setEmployeeOpenId((String) data.get("employee_open_id"));
            if (data.get("extend") != null) model.setExtend((String) data.get("extend"));
            if (data.get("platform") != null) model.setPlatform((String) data.get("platform"));
            if (data.get("relate_no") != null) model.setRelateNo((String) data.get("relate_no"));

            AlipayEbppInvoiceExpensecomsueOutsourceNotifyRequest request =
                    new AlipayEbppInvoiceExpensecomsueOutsourceNotifyRequest();
            request.setBizModel(model);

            // Unlike the other Alipay calls here, the client is chosen by the enterprise id.
            AlipayEbppInvoiceExpensecomsueOutsourceNotifyResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            // A failure response ends in a 400 before any local write.
            if (!response.isSuccess()) {
                log.error("外部消费额度同步失败: code={}, msg={}, subCode={}, subMsg={}",
                        response.getCode(), response.getMsg(), response.getSubCode(), response.getSubMsg());
                throw new BusinessException(400, "外部消费额度同步失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }
            log.info("外部消费额度同步成功, outSourceId={}, employeeId={}, amount={}, isOffSet={}",
                    outSourceId, employeeId, amountYuan, isOffSet);

            // 支付宝同步成功后，更新本地额度记录
            syncLocalQuotaAfterNotify(data, amountYuan, outSourceId);
        } catch (BusinessException e) {
            // A BusinessException from the response check passes through. Anything else, including
            // errors from the local sync, becomes a 500 and rolls back the local writes, although
            // Alipay has already been notified.
            throw e;
        } catch (Exception e) {
            log.error("外部消费额度同步异常", e);
            throw new BusinessException(500, "外部消费额度同步异常: " + e.getMessage());
        }
    }

    /**
     * 外部消费额度同步成功后，更新本地额度记录
     */
    private void syncLocalQuotaAfterNotify(Map<String, Object> data, java.math.BigDecimal amountYuan, String outSourceId) {
        // Runs only after Alipay accepted the notification, inside the caller's transaction, and
        // shares the sign convention of amountYuan: positive is spending, negative is an offset.
        String employeeId = (String) data.get("employee_id");
        // 未传 institution_id 时取 standard_id 对应使用规则所属的制度；仍无则为空串，查找不按制度过滤，新建行存 ""
        String institutionId = data.get("institution_id") != null ? (String) data.get("institution_id") : "";
        if (institutionId.isEmpty()) {
            ExpenseRuleEntity rule = ruleMapper.selectOne(new LambdaQueryWrapper<ExpenseRuleEntity>()
                    .eq(ExpenseRuleEntity::getRuleId, data.get("standard_id")), false);
            if (rule != null && rule.getInstitutionId() != null) institutionId = rule.getInstitutionId();
        }

        // 幂等检查：outSourceId 已处理过，跳过（新建行以它为 out_biz_no，更新已有行时记入变更记录）
        LambdaQueryWrapper<QuotaEntity> idempotentCheck = new LambdaQueryWrapper<>();
        idempotentCheck.eq(QuotaEntity::getOutBizNo, outSourceId);
        if (quotaMapper.selectCount(idempotentCheck) > 0 || changeLogMapper.selectCount(
                new LambdaQueryWrapper<QuotaChangeLogEntity>().eq(QuotaChangeLogEntity::getChangeType, "OUTSOURCE")
                        .eq(QuotaChangeLogEntity::getChangeDesc, outSourceId)) > 0) {
            log.info("外部消费额度同步已处理，跳过本地写入: outSourceId={}", outSourceId);
            return;
        }

        // 按工号+机构ID查找本地额度记录
        LambdaQueryWrapper<QuotaEntity> query = new LambdaQueryWrapper<>();
        // The lookup always matches on employee, and on institution only when one was found; with
        // no institution, the match is on employee alone.
        query.eq(QuotaEntity::getEmployeeId, employeeId);
        if (StrUtil.isNotBlank(institutionId)) {
            query.eq(QuotaEntity::getInstitutionId, institutionId);
        }

        QuotaEntity existing = quotaMapper.selectOne(query);
        java.math.BigDecimal amountAbs = amountYuan.abs();

        if (existing != null) {
            java.math.BigDecimal curAvailable = existing.getAvailableAmount() != null
                    ? existing.getAvailableAmount() : java.math.BigDecimal.ZERO;
            java.math.BigDecimal newAvailable;
            // Positive amounts are spending and lower the available amount, floored at zero; zero
            // or negative amounts add the absolute value back. For example, available 30 with
            // amount 50 gives 0, and with -50 gives 80.
            if (amountYuan.compareTo(java.math.BigDecimal.ZERO) > 0) {
                newAvailable = curAvailable.subtract(amountAbs);
                if (newAvailable.compareTo(java.math.BigDecimal.ZERO) < 0) {
                    newAvailable = java.math.BigDecimal.ZERO;
                }
            } else {
                newAvailable = curAvailable.add(amountAbs);
            }
            existing.setAvailableAmount(newAvailable);
            // Status follows the new amount: zero marks the row exhausted, and anything above it
            // marks the row active, whatever the status was before.
            if (newAvailable.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                existing.setStatus(QuotaStatus.QUOTA_EXHAUSTED.getValue());
            } else {
                existing.setStatus(QuotaStatus.QUOTA_ACTIVE.getValue());
            }
            quotaMapper.updateById(existing);
            QuotaChangeLogEntity logEntry = new QuotaChangeLogEntity();
            logEntry.setQuotaId(existing.getQuotaId());
            logEntry.setEmployeeId(employeeId);
            logEntry.setInstitutionId(existing.getInstitutionId());
            logEntry.setChangeType("OUTSOURCE");
            // The logged change is the actual movement after the floor; for example, available 30
            // and amount 50 logs -30, not -50.
            logEntry.setChangeAmount(newAvailable.subtract(curAvailable));
            logEntry.setBeforeAmount(curAvailable);
            logEntry.setAfterAmount(newAvailable);
            // outSourceId goes into changeDesc, which the idempotency check above looks for on a
            // repeat.
            logEntry.setChangeDesc(outSourceId);
            changeLogMapper.insert(logEntry);
            log.info("更新本地额度: employeeId={}, institutionId={}, available={}, status={}",
                    employeeId, institutionId, newAvailable, existing.getStatus());
        } else {
            // With no matching row, a new one is created. Spending starts it at zero, while a
            // negative amount starts total and available at its absolute value; for example, -20
            // gives 20.
            java.math.BigDecimal newAvailable = java.math.BigDecimal.ZERO;
            if (amountYuan.compareTo(java.math.BigDecimal.ZERO) < 0) {
                newAvailable = amountAbs;
            }
            QuotaEntity newQuota = new QuotaEntity();
            newQuota.setQuotaId(UUID.randomUUID().toString().replace("-", ""));
            newQuota.setEmployeeId(employeeId);
            newQuota.setInstitutionId(institutionId);
            newQuota.setOutBizNo(outSourceId);
            newQuota.setTotalAmount(newAvailable);
            newQuota.setAvailableAmount(newAvailable);
            // No change-log entry is written for a new row; its out_biz_no alone marks the
            // outSourceId as handled.
            newQuota.setStatus(QuotaStatus.QUOTA_ACTIVE.getValue());
            newQuota.setEnterpriseId((String) data.get("enterprise_id"));
            quotaMapper.insert(newQuota);
            log.info("新建本地额度: employeeId={}, institutionId={}, available={}", employeeId, institutionId, newAvailable);
        }
    }

    // ==================== 内部工具 ====================

    private QuotaEntity requireByQuotaId(String quotaId) {
        // Matches on the quotaId column, not the database id; a miss gives a 404.
        QuotaEntity entity = quotaMapper.selectOne(new LambdaQueryWrapper<QuotaEntity>().eq(QuotaEntity::getQuotaId, quotaId));
        if (entity == null) {
            throw new BusinessException(404, "额度不存在: " + quotaId);
        }
        return entity;
    }

    private QuotaEntity requireById(Long id) {
        // Looks up the database primary key, as used by update; a miss gives a 404 naming the id.
        QuotaEntity entity = quotaMapper.selectById(id);
        if (entity == null) {
            throw new BusinessException(404, "额度不存在: " + id);
        }
        return entity;
    }

    private LambdaQueryWrapper<QuotaEntity> buildQuery(QuotaQueryDTO q) {
        LambdaQueryWrapper<QuotaEntity> w = new LambdaQueryWrapper<>();
        // A null query yields an empty wrapper that matches every row. Blank filters are skipped,
        // and the filters that are given are combined with AND.
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getEmployeeId())) {
            w.eq(QuotaEntity::getEmployeeId, q.getEmployeeId());
        }
        if (StrUtil.isNotBlank(q.getInstitutionId())) {
            w.eq(QuotaEntity::getInstitutionId, q.getInstitutionId());
        }
        if (StrUtil.isNotBlank(q.getStatus())) {
            w.eq(QuotaEntity::getStatus, q.getStatus());
        }
        return w;
    }
}
