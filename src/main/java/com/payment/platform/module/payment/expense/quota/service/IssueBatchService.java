/*
 * Manages expense-control issue batches, keeping a local batch table in step with Alipay's
 * issuebatch create and cancel calls and with the per-owner quota rows a batch produces. create
 * writes an ACTIVE batch row, sends the batch and its targets to Alipay, swaps the locally
 * generated id for the one Alipay returns, and then inserts one quota row per target whose
 * target_id is that Alipay id. cancel calls Alipay first, marks the row CANCELLED, and deletes the
 * quota rows linked through target_id; delete removes only the local batch row. The query methods
 * share buildQuery and turn entities into VOs with hutool's BeanUtil.copyProperties. Because
 * quotas are linked by the Alipay id, they must be inserted only after the id swap in create.
 */
package com.payment.platform.module.payment.expense.quota.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolIssuebatchCancelModel;
import com.alipay.api.domain.AlipayEbppInvoiceExpensecontrolIssuebatchCreateModel;
import com.alipay.api.domain.IssueTargetInfoContent;
import com.alipay.api.request.AlipayEbppInvoiceExpensecontrolIssuebatchCancelRequest;
import com.alipay.api.request.AlipayEbppInvoiceExpensecontrolIssuebatchCreateRequest;
import com.alipay.api.response.AlipayEbppInvoiceExpensecontrolIssuebatchCancelResponse;
import com.alipay.api.response.AlipayEbppInvoiceExpensecontrolIssuebatchCreateResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.expense.entity.IssueBatchEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.mapper.IssueBatchMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.expense.quota.dto.IssueBatchVO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaVO;
import com.payment.platform.module.payment.expense.quota.enums.QuotaStatus;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 发放批次服务（含支付宝 API 调用）.
 *
 * <p>对接支付宝接口：
 * <ul>
 *   <li>alipay.ebpp.invoice.expensecontrol.issuebatch.create — 发放批次</li>
 *   <li>alipay.ebpp.invoice.expensecontrol.issuebatch.cancel — 作废批次</li>
 * </ul>
 */
@Service
public class IssueBatchService {

    private static final Logger log = LoggerFactory.getLogger(IssueBatchService.class);

    /**
     * Batch rows are read and written through issueBatchMapper; quotaMapper holds the per-owner
     * quota rows that create inserts and cancel deletes.
     */
    private final IssueBatchMapper issueBatchMapper;
    private final QuotaMapper quotaMapper;
    private final AlipayClientFactory alipayClientFactory;

    public IssueBatchService(final IssueBatchMapper issueBatchMapper,
                              final QuotaMapper quotaMapper,
                              final AlipayClientFactory alipayClientFactory) {
        this.issueBatchMapper = issueBatchMapper;
        this.quotaMapper = quotaMapper;
        this.alipayClientFactory = alipayClientFactory;
    }

    /**
     * 批次列表分页查询.
     *
     * @param pageNo      页号
     * @param pageSize    页大小
     * @param queryParams Map 格式的查询参数
     * @return 分页响应数据
     */
    public PageResult<IssueBatchVO> page(final int pageNo, final int pageSize,
            final Map<String, Object> queryParams) {
        // MyBatis-Plus Page takes the current page number first, so pageNo 1 is the first page;
        // the total comes back on the result page.
        Page<IssueBatchEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<IssueBatchEntity> w = buildQuery(queryParams);
        // The most recently updated batches come first; list adds no ordering.
        w.orderByDesc(PaymentBaseEntity::getUpdatedTime);
        Page<IssueBatchEntity> result = issueBatchMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream()
                        .map(e -> BeanUtil.copyProperties(e, IssueBatchVO.class))
                        .collect(Collectors.toList()));
    }

    /**
     * 根据条件列表查询批次.
     *
     * @param queryParams Map 格式的查询参数
     * @return 批次列表
     */
    public List<IssueBatchVO> list(final Map<String, Object> queryParams) {
        // Returns every matching row with no paging or ordering; a null map gives all batches.
        return issueBatchMapper.selectList(
                buildQuery(queryParams)).stream()
                .map(e -> BeanUtil.copyProperties(e, IssueBatchVO.class))
                .collect(Collectors.toList());
    }

    /**
     * 根据业务 ID 查询发放批次详情.
     *
     * @param issueBatchId 发放批次ID
     * @return 批次详情
     */
    public IssueBatchVO detail(final String issueBatchId) {
        // An unknown id surfaces as the 404 BusinessException from requireByIssueBatchId.
        return BeanUtil.copyProperties(requireByIssueBatchId(issueBatchId), IssueBatchVO.class);
    }

    /**
     * 创建发放批次（批量发放）.
     *
     * <p>流程：
     * <pre>
     * 1. 校验批次号是否重复
     * 2. 本地落库：status=ACTIVE
     * 3. 构建范围模式参数（share_mode + issue_target_info_list），调用支付宝 issuebatch.create
     * 4. 用支付宝返回的 issue_batch_id 更新本地记录
     * </pre>
     */
    @Transactional
    public IssueBatchVO create(final Map<String, Object> data) {
        // 0. 重复发放校验：同一 batch_no 已存在则拒绝
        String batchNo = data.containsKey("batch_no") ? (String) data.get("batch_no") : null;
        // A blank or absent batch_no skips the duplicate check entirely, and later also skips
        // quota creation.
        if (StrUtil.isNotBlank(batchNo)) {
            Long exists = issueBatchMapper.selectCount(new LambdaQueryWrapper<IssueBatchEntity>()
                    .eq(IssueBatchEntity::getBatchNo, batchNo));
            // selectCount returns a boxed Long, hence the null guard before comparing.
            if (exists != null && exists > 0) {
                throw new BusinessException(400,
                        "批次号 " + batchNo + " 已存在，请勿重复创建");
            }
        }

        // 32 hex characters (a UUID with hyphens removed); this is only a placeholder id until
        // Alipay's id replaces it after a successful call.
        String issueBatchId = UUID.randomUUID().toString().replace("-", "");
        IssueBatchEntity entity = new IssueBatchEntity();
        entity.setIssueBatchId(issueBatchId);
        entity.setBatchNo(batchNo);
        if (data.containsKey("institution_id")) entity.setInstitutionId((String) data.get("institution_id"));
        if (data.containsKey("issue_name")) entity.setIssueName((String) data.get("issue_name"));
        // getOrDefault falls back to CAP and "0" only when the key is absent; a key present with a
        // null value stores null.
        entity.setQuotaType((String) data.getOrDefault("quota_type", "CAP"));
        entity.setShareMode((String) data.getOrDefault("share_mode", "0"));
        // The value must already be an Integer; a Long or String here throws ClassCastException.
        if (data.containsKey("total_count")) entity.setTotalCount((Integer) data.get("total_count"));
        // Going through toString lets numbers or numeric strings both become a BigDecimal, e.g.
        // 12.5 or "12.50"; non-numeric text throws NumberFormatException.
        if (data.containsKey("total_amount")) entity.setTotalAmount(new BigDecimal(data.get("total_amount").toString()));
        if (data.containsKey("issue_desc")) entity.setIssueDesc((String) data.get("issue_desc"));
        entity.setStatus("ACTIVE");
        entity.setEnterpriseId((String) data.get("enterprise_id"));
        // The row is stored before Alipay is called; updateById and the final selectById use the
        // entity's primary key as it stands after this insert.
        issueBatchMapper.insert(entity);

        // 调用支付宝 issuebatch.create
        try {
            AlipayEbppInvoiceExpensecontrolIssuebatchCreateModel model =
                    new AlipayEbppInvoiceExpensecontrolIssuebatchCreateModel();
            model.setEnterpriseId((String) data.get("enterprise_id"));
            model.setInstitutionId((String) data.get("institution_id"));
            model.setIssueName((String) data.get("issue_name"));
            // Quota type and share mode come from the entity so the CAP and "0" defaults reach
            // Alipay too; the other fields are passed from the raw map and may be null.
            model.setQuotaType(entity.getQuotaType());
            model.setBatchNo((String) data.get("batch_no"));
            model.setShareMode(entity.getShareMode());

            // 构建 issue_target_info_list
            List<Map<String, Object>> targetList =
                    (List<Map<String, Object>>) data.get("issue_target_info_list");
            // An absent or empty list sends no targets, and later creates no quota rows.
            if (targetList != null && !targetList.isEmpty()) {
                List<IssueTargetInfoContent> issueTargets = new ArrayList<>();
                for (Map<String, Object> t : targetList) {
                    IssueTargetInfoContent info = new IssueTargetInfoContent();
                    info.setOwnerId((String) t.get("owner_id"));
                    info.setOwnerType((String) t.get("owner_type"));
                    // issue_quota must arrive as a String here or the cast throws; the same value
                    // is parsed as a decimal when quota rows are built.
                    info.setIssueQuota((String) t.get("issue_quota"));
                    if (t.containsKey("owner_open_id")) info.setOwnerOpenId((String) t.get("owner_open_id"));
                    if (t.containsKey("user_name")) info.setUserName((String) t.get("user_name"));
                    issueTargets.add(info);
                }
                model.setIssueTargetInfoList(issueTargets);
            }

            if (data.containsKey("issue_desc")) model.setIssueDesc((String) data.get("issue_desc"));

            // 有效期：仅含日期（yyyy-MM-dd）时补全时分秒，按 yyyy-MM-dd HH:mm:ss 解析
            try {
                // A ten-character value is taken as yyyy-MM-dd and given 00:00:00, so the window
                // opens at the start of that day; longer values must already match yyyy-MM-dd
                // HH:mm:ss.
                String startDate = (String) data.get("effective_start_date");
                if (startDate != null) {
                    model.setEffectiveStartDate(
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .parse(startDate.length() == 10 ? startDate + " 00:00:00" : startDate));
                }
                // A date-only end gets 23:59:59 so the whole last day stays inside the window.
                String endDate = (String) data.get("effective_end_date");
                if (endDate != null) {
                    model.setEffectiveEndDate(
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .parse(endDate.length() == 10 ? endDate + " 23:59:59" : endDate));
                }
            } catch (ParseException e) {
                // A malformed date becomes a 400 before any Alipay request is sent.
                throw new BusinessException(400, "批次有效期格式错误: " + e.getMessage());
            }

            AlipayEbppInvoiceExpensecontrolIssuebatchCreateRequest request =
                    new AlipayEbppInvoiceExpensecontrolIssuebatchCreateRequest();
            request.setBizModel(model);
            // The null argument is typed as String so the call resolves to the String-parameter
            // getClient.
            AlipayEbppInvoiceExpensecontrolIssuebatchCreateResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);
            if (!response.isSuccess()) {
                // Alipay's sub_msg is preferred because it is the more specific error text; msg is
                // the fallback.
                throw new BusinessException(400, "批量发放失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // 用支付宝返回的 issue_batch_id 更新
            entity.setIssueBatchId(response.getIssueBatchId());
            // Stores the Alipay-assigned id in place of the local UUID; the quota rows below copy
            // their target_id from the entity, so cancel and records can only find them through
            // this id.
            issueBatchMapper.updateById(entity);

            // 为每个发放对象建额度记录（out_biz_no = batch_{batchNo}_{owner_id}），供明细查询与作废
            if (targetList != null && StrUtil.isNotBlank(batchNo)) {
                for (Map<String, Object> t : targetList) {
                    // String.valueOf lets a numeric quota parse as a BigDecimal; a missing
                    // issue_quota becomes the text "null" and fails to parse.
                    BigDecimal issueQuota = new BigDecimal(String.valueOf(t.get("issue_quota")));
                    QuotaEntity quota = new QuotaEntity();
                    quota.setQuotaId(UUID.randomUUID().toString().replace("-", ""));
                    quota.setEmployeeId((String) t.get("owner_id"));
                    quota.setInstitutionId(entity.getInstitutionId());
                    // Example: batch_no B01 and owner_id u7 give out_biz_no batch_B01_u7.
                    quota.setOutBizNo("batch_" + batchNo + "_" + t.get("owner_id"));
                    quota.setTotalAmount(issueQuota);
                    // A new quota starts fully available: available equals total.
                    quota.setAvailableAmount(issueQuota);
                    quota.setQuotaType(model.getQuotaType());
                    quota.setTargetType("ISSUE_BATCH");
                    quota.setTargetId(entity.getIssueBatchId());
                    quota.setStatus(QuotaStatus.QUOTA_ACTIVE.getValue());
                    quota.setEnterpriseId(entity.getEnterpriseId());
                    quotaMapper.insert(quota);
                }
            }
        } catch (AlipayApiException e) {
            // Transport or signing failures from the SDK are rethrown as a 400 BusinessException,
            // like rejected responses.
            throw new BusinessException(400, "支付宝批量发放异常: " + e.getMessage());
        }

        // issueBatchId here is the local UUID generated above, not the id now held by the entity.
        log.info("发放批次创建成功, issueBatchId={}, batchNo={}", issueBatchId, entity.getBatchNo());
        // Re-reads the stored row so the returned VO reflects what was persisted after the id
        // update.
        return BeanUtil.copyProperties(issueBatchMapper.selectById(entity.getId()), IssueBatchVO.class);
    }

    /**
     * 作废发放批次.
     */
    @Transactional
    public void cancel(final String issueBatchId) {
        // The batch must exist locally before Alipay is asked to cancel it; otherwise a 404 is
        // thrown.
        IssueBatchEntity entity = requireByIssueBatchId(issueBatchId);
        try {
            AlipayEbppInvoiceExpensecontrolIssuebatchCancelModel model =
                    new AlipayEbppInvoiceExpensecontrolIssuebatchCancelModel();
            model.setEnterpriseId(entity.getEnterpriseId());
            model.setInstitutionId(entity.getInstitutionId());
            // The id passed in is the one matched by requireByIssueBatchId, which after a
            // successful create is Alipay's id.
            model.setIssueBatchId(issueBatchId);

            AlipayEbppInvoiceExpensecontrolIssuebatchCancelRequest request =
                    new AlipayEbppInvoiceExpensecontrolIssuebatchCancelRequest();
            request.setBizModel(model);
            AlipayEbppInvoiceExpensecontrolIssuebatchCancelResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);
            // On a rejected cancel the method throws before changing status or touching quota
            // rows.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "作废批次失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // Status is changed only after Alipay confirms the cancellation.
            entity.setStatus("CANCELLED");
            issueBatchMapper.updateById(entity);
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝作废批次异常: " + e.getMessage());
        }

        // 批次作废 = 该批次创建的所有额度作废
        // 通过批次ID（额度的 target_id）和机构反查并删除该批次创建的额度记录
        if (StrUtil.isNotBlank(entity.getBatchNo()) && StrUtil.isNotBlank(entity.getInstitutionId())) {
            // Deletes quotas whose target_id is this batch within the same institution; the guard
            // mirrors create, which writes quota rows only when a batch number was given.
            int quotaDeleted = quotaMapper.delete(new LambdaQueryWrapper<QuotaEntity>()
                    .eq(QuotaEntity::getTargetId, issueBatchId)
                    .eq(QuotaEntity::getInstitutionId, entity.getInstitutionId()));
            log.info("批次作废 - 已删除该批次创建的额度记录: batchNo={}, count={}",
                    entity.getBatchNo(), quotaDeleted);
        }

        log.info("发放批次已取消, issueBatchId={}", issueBatchId);
    }

    /**
     * 删除发放批次.
     */
    @Transactional
    public void delete(final String issueBatchId) {
        // Removes only the local batch row: Alipay is not called and quota rows linked to the
        // batch remain.
        IssueBatchEntity entity = requireByIssueBatchId(issueBatchId);
        issueBatchMapper.deleteById(entity.getId());
        log.info("发放批次已删除, issueBatchId={}", issueBatchId);
    }

    /**
     * 查询批次下的额度记录.
     *
     * <p>按批次号找到批次，以其批次ID（额度的 target_id）过滤该批次创建的额度记录，
     * 分页返回。
     *
     * @param batchNo 批次号
     * @param pageNo  页号
     * @param pageSize 页大小
     * @return 分页额度记录列表（按创建时间倒序）
     */
    public PageResult<QuotaVO> records(final String batchNo, final int pageNo, final int pageSize) {
        // Passing false asks MyBatis-Plus not to throw when several batches share the number.
        IssueBatchEntity batch = issueBatchMapper.selectOne(new LambdaQueryWrapper<IssueBatchEntity>()
                .eq(IssueBatchEntity::getBatchNo, batchNo), false);
        Page<QuotaEntity> page = new Page<>(pageNo, pageSize);
        // An unknown batch number binds a null target_id, and an SQL comparison with NULL matches
        // no rows, so the page comes back empty.
        LambdaQueryWrapper<QuotaEntity> w = new LambdaQueryWrapper<QuotaEntity>()
                .eq(QuotaEntity::getTargetId, batch != null ? batch.getIssueBatchId() : null)
                .orderByDesc(QuotaEntity::getCreatedTime);
        Page<QuotaEntity> result = quotaMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream()
                        .map(e -> BeanUtil.copyProperties(e, QuotaVO.class))
                        .collect(Collectors.toList()));
    }


    /**
     * Shared lookup for detail, cancel and delete; a missing row becomes a 404 BusinessException.
     */
    private IssueBatchEntity requireByIssueBatchId(final String issueBatchId) {
        IssueBatchEntity entity = issueBatchMapper.selectOne(
                new LambdaQueryWrapper<IssueBatchEntity>()
                        .eq(IssueBatchEntity::getIssueBatchId, issueBatchId));
        if (entity == null) {
            throw new BusinessException(404, "发放批次不存在: " + issueBatchId);
        }
        return entity;
    }

    /**
     * Each filter is an equality test added only when its key is present with non-blank text;
     * filters combine with AND, and a non-String value throws ClassCastException on the cast.
     */
    private LambdaQueryWrapper<IssueBatchEntity> buildQuery(final Map<String, Object> q) {
        LambdaQueryWrapper<IssueBatchEntity> w = new LambdaQueryWrapper<>();
        if (q == null) return w;
        if (q.containsKey("institution_id") && StrUtil.isNotBlank((String) q.get("institution_id")))
            w.eq(IssueBatchEntity::getInstitutionId, q.get("institution_id"));
        if (q.containsKey("quota_type") && StrUtil.isNotBlank((String) q.get("quota_type")))
            w.eq(IssueBatchEntity::getQuotaType, q.get("quota_type"));
        if (q.containsKey("status") && StrUtil.isNotBlank((String) q.get("status")))
            w.eq(IssueBatchEntity::getStatus, q.get("status"));
        if (q.containsKey("batch_no") && StrUtil.isNotBlank((String) q.get("batch_no")))
            w.eq(IssueBatchEntity::getBatchNo, q.get("batch_no"));
        return w;
    }
}
