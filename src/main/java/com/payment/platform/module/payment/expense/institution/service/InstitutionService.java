/*
 * Manages expense-control institutions and keeps a local expense_institution table, its
 * expense_rule rows and per-employee expense_quota rows in step with the Alipay
 * invoice-institution API. Writes usually go remote first and local second. createFullFlow calls
 * institution.create, then scope.modify, then issuerule.create for periodic grants, and deletes
 * the remote institution if a later remote step fails; only after that does it insert local rows.
 * modifyScope works out the employee set before and after a scope change from quota rows, calls
 * scope.modify, and hands only the differences to syncModifyQuotasByScope. update and delete
 * change local tables and treat their remote call as best effort, while the issue-rule methods
 * only call Alipay.
 */
package com.payment.platform.module.payment.expense.institution.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionCreateModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionDeleteModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionDetailinfoQueryModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionModifyModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionScopeModifyModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionScopepageinfoQueryModel;
import com.alipay.api.domain.AlipayEbppInvoiceIssueruleCreateModel;
import com.alipay.api.domain.AlipayEbppInvoiceIssueruleDeleteModel;
import com.alipay.api.domain.AlipayEbppInvoiceIssueruleModifyModel;
import com.alipay.api.domain.StandardConditionInfo;
import com.alipay.api.domain.StandardInfo;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionCreateRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionDeleteRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionDetailinfoQueryRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionModifyRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionScopeModifyRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionScopepageinfoQueryRequest;
import com.alipay.api.request.AlipayEbppInvoiceIssueruleCreateRequest;
import com.alipay.api.request.AlipayEbppInvoiceIssueruleDeleteRequest;
import com.alipay.api.request.AlipayEbppInvoiceIssueruleModifyRequest;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionCreateResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionDeleteResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionDetailinfoQueryResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionModifyResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionScopeModifyResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionScopepageinfoQueryResponse;
import com.alipay.api.response.AlipayEbppInvoiceIssueruleCreateResponse;
import com.alipay.api.response.AlipayEbppInvoiceIssueruleDeleteResponse;
import com.alipay.api.response.AlipayEbppInvoiceIssueruleModifyResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.employee.entity.EmployeeEntity;
import com.payment.platform.module.payment.employee.mapper.EmployeeMapper;
import com.payment.platform.module.payment.expense.entity.ExpenseInstitutionEntity;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionCreateDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionQueryDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionUpdateDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionVO;
import com.payment.platform.module.payment.expense.institution.enums.InstitutionEnums;
import com.payment.platform.module.payment.expense.mapper.ExpenseInstitutionMapper;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.expense.quota.enums.QuotaStatus;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 费控制度服务
 *
 * 对接支付宝费控制度：
 *   - createFullFlow: 完整流程 = institution.create → scope.modify → [issuerule.create] → 本地DB
 *   - create:    有适用范围走完整流程，否则仅写本地DB
 *   - update:    修改本地DB + 同步支付宝 institution.modify
 *   - delete:    删除支付宝制度 + 清理关联规则/额度
 *   - detail:    查询制度详情
 *   - scope 管理: 查询/修改适用范围
 *   - issuerule: 发放规则 创建/删除/修改
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class InstitutionService {

    /**
     * Institution rows are the local copy of each remote institution, looked up by institution_id
     * in most methods and by primary key in detailById and update.
     */
    private final ExpenseInstitutionMapper institutionMapper;
    /**
     * Rule rows hold an institution's usage rules; createFullFlow inserts them and delete removes
     * them by institution_id.
     */
    private final ExpenseRuleMapper ruleMapper;
    /**
     * Quota rows record who is in an institution's scope. modifyScope reads them as the old
     * employee set, the create paths insert them, and update and delete change their status or
     * remove them by institution_id.
     */
    private final QuotaMapper quotaMapper;
    /**
     * Every remote call here fetches its client with the enterprise id of the institution or the
     * request, so the call runs under that enterprise.
     */
    private final AlipayClientFactory alipayClientFactory;
    /**
     * Employee rows expand "all" and department scopes into employee ids. They are filtered by
     * enterprise and, for those two scopes, by status ACTIVATED.
     */
    private final EmployeeMapper employeeMapper;

    /**
     * Returns one page of institutions matching the optional filters, most recently updated first.
     * Each entity is copied by property name into an InstitutionVO.
     */
    public PageResult<InstitutionVO> page(int pageNo, int pageSize, InstitutionQueryDTO query) {
        // MyBatis-Plus pages count from 1, and result.getTotal() is the count over all matching
        // rows, not just this page.
        Page<ExpenseInstitutionEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<ExpenseInstitutionEntity> w = buildQuery(query);
        // 按修改时间倒序，新修改/编辑过的排在最前
        w.orderByDesc(PaymentBaseEntity::getUpdatedTime);
        Page<ExpenseInstitutionEntity> result = institutionMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream()
                        .map(e -> BeanUtil.copyProperties(e, InstitutionVO.class))
                        .collect(Collectors.toList()));
    }

    /**
     * Uses the same filters and ordering as page but without paging, so a null query returns every
     * institution of every enterprise.
     */
    public List<InstitutionVO> list(InstitutionQueryDTO query) {
        LambdaQueryWrapper<ExpenseInstitutionEntity> w = buildQuery(query);
        w.orderByDesc(PaymentBaseEntity::getUpdatedTime);
        return institutionMapper.selectList(w).stream()
                .map(e -> BeanUtil.copyProperties(e, InstitutionVO.class))
                .collect(Collectors.toList());
    }

    /**
     * With an enterprise id, asks Alipay first and builds the VO only from the response fields set
     * below; a failed response or any exception falls through to the local row. Without one, only
     * the local table is read, matched on institution_id alone.
     */
    public InstitutionVO detail(String institutionId, String enterpriseId) {
        // 优先调支付宝 detailinfo.query 获取最新数据
        if (StrUtil.isNotBlank(enterpriseId)) {
            try {
                // 调用 detailinfo.query 获取基础信息（alipay.ebpp.invoice.institution.detailinfo.query）
                AlipayEbppInvoiceInstitutionDetailinfoQueryModel queryModel =
                        new AlipayEbppInvoiceInstitutionDetailinfoQueryModel();
                queryModel.setInstitutionId(institutionId);
                queryModel.setEnterpriseId(enterpriseId);

                AlipayEbppInvoiceInstitutionDetailinfoQueryRequest queryRequest =
                        new AlipayEbppInvoiceInstitutionDetailinfoQueryRequest();
                queryRequest.setBizModel(queryModel);

                AlipayEbppInvoiceInstitutionDetailinfoQueryResponse queryResponse =
                        alipayClientFactory.getClient(enterpriseId).execute(queryRequest);

                // Only a successful response returns here; a non-success response falls through
                // without a log line to the local lookup below.
                if (queryResponse.isSuccess()) {
                    InstitutionVO vo = new InstitutionVO();
                    vo.setInstitutionId(queryResponse.getInstitutionId());
                    vo.setInstitutionName(queryResponse.getInstitutionName());
                    vo.setInstitutionDesc(queryResponse.getInstitutionDesc());
                    vo.setSceneType(queryResponse.getSceneType());
                    vo.setExpenseType(queryResponse.getExpenseType());
                    vo.setEffective(queryResponse.getEffective());
                    // Alipay returns java.util.Date values. Converting through the instant at UTC
                    // offset keeps the same moment, matching the UTC values createFullFlow stores
                    // in Step 5.
                    if (queryResponse.getEffectiveStartDate() != null)
                        vo.setEffectiveStartDate(queryResponse.getEffectiveStartDate()
                                .toInstant().atOffset(java.time.ZoneOffset.UTC));
                    if (queryResponse.getEffectiveEndDate() != null)
                        vo.setEffectiveEndDate(queryResponse.getEffectiveEndDate()
                                .toInstant().atOffset(java.time.ZoneOffset.UTC));
                    vo.setConsultMode(queryResponse.getConsultMode());
                    return vo;
                }
            } catch (Exception e) {
                // Only the message is logged and the exception is swallowed, so a remote error
                // behaves like an unsuccessful response: the local lookup below decides the
                // answer.
                log.warn("支付宝 detailinfo.query 异常，降级到本地DB: {}", e.getMessage());
            }
        }
        // 降级到本地DB
        LambdaQueryWrapper<ExpenseInstitutionEntity> w = new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                .eq(ExpenseInstitutionEntity::getInstitutionId, institutionId);
        // The enterprise filter limits the fallback to the caller's enterprise, so a matching
        // institution_id owned by another enterprise is reported as 404.
        if (StrUtil.isNotBlank(enterpriseId)) {
            w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
        }
        ExpenseInstitutionEntity entity = institutionMapper.selectOne(w);
        // Reached both when the remote query failed and when no local row exists; the 404 does not
        // say which source was tried.
        if (entity == null) throw new BusinessException(404, "费控制度不存在");
        return BeanUtil.copyProperties(entity, InstitutionVO.class);
    }

    // 兼容旧调用（无 enterpriseId）
    public InstitutionVO detail(String institutionId) {
        // Passing null skips the remote branch entirely, so this form reads only the local table.
        return detail(institutionId, null);
    }

    // 按数据库ID查询
    public InstitutionVO detailById(Long id) {
        // Looks up by database primary key instead of institution_id and makes no Alipay call; a
        // missing row raises 404 inside requireEntity.
        ExpenseInstitutionEntity entity = requireEntity(id);
        return BeanUtil.copyProperties(entity, InstitutionVO.class);
    }

    /**
     * 创建费控制度
     * 有 scope 走完整流程；无 scope 走仅 DB 存储
     */
    @Transactional
    public InstitutionVO create(InstitutionCreateDTO dto) {
        // 检查是否传入了 scope，走完整流程
        if (StrUtil.isNotBlank(dto.getApplicableScope()) && !"none".equals(dto.getApplicableScope())) {
            // The snake_case keys are the ones createFullFlow reads, so a renamed key here falls
            // back to that method's default without error. For example, a null currency is removed
            // below, and createFullFlow then stores "CNY".
            Map<String, Object> data = new java.util.LinkedHashMap<>();
            data.put("institution_name", dto.getInstitutionName());
            data.put("institution_desc", dto.getInstitutionDesc());
            data.put("enterprise_id", dto.getEnterpriseId());
            data.put("scene_type", dto.getSceneType());
            data.put("expense_type", dto.getExpenseType());
            data.put("expense_sub_type", dto.getExpenseSubType());
            data.put("effective", dto.getEffective());
            // createFullFlow 按字符串 yyyy-MM-dd HH:mm:ss（UTC）解析日期
            java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Each date is moved to UTC and then formatted without an offset; for example, 08:00
            // at +08:00 becomes 00:00. createFullFlow appends "Z" and parses it as UTC, so the
            // instant is kept end to end.
            data.put("effective_start_date", dto.getEffectiveStartDate() == null ? null
                    : dto.getEffectiveStartDate().withOffsetSameInstant(java.time.ZoneOffset.UTC).format(fmt));
            data.put("effective_end_date", dto.getEffectiveEndDate() == null ? null
                    : dto.getEffectiveEndDate().withOffsetSameInstant(java.time.ZoneOffset.UTC).format(fmt));
            data.put("consult_mode", dto.getConsultMode());
            data.put("multi_employee_share_mode", dto.getMultiEmployeeShareMode());
            data.put("grant_mode", dto.getGrantMode());
            data.put("period_type", dto.getPeriodType());
            data.put("amount", dto.getAmount());
            data.put("single_limit", dto.getSingleLimit());
            data.put("effective_time_type", dto.getEffectiveTimeType());
            data.put("applicable_scope", dto.getApplicableScope());
            data.put("currency", dto.getCurrency());
            data.put("scope_owner_id_list", dto.getScopeOwnerIdList());
            data.put("scope_owner_type", dto.getScopeOwnerType());
            data.put("standard_info_list", dto.getStandardInfoList());
            // 去掉空值，使 createFullFlow 的 getOrDefault 默认值生效
            data.values().removeIf(java.util.Objects::isNull);
            // The scope branch returns whatever createFullFlow returns, including its remote calls
            // and rollbacks; the local-only path below is not run.
            return createFullFlow(data);
        }
        // 无 scope 走仅本地DB存储
        String institutionId = UUID.randomUUID().toString().replace("-", "");
        ExpenseInstitutionEntity entity = BeanUtil.copyProperties(dto, ExpenseInstitutionEntity.class);
        entity.setInstitutionId(institutionId);
        // 兼容旧值 GENERAL → DEFAULT
        if ("GENERAL".equals(entity.getExpenseType())) {
            entity.setExpenseType("DEFAULT");
        }
        // 本地DB存储时状态设为 INSTITUTION_CREATE（已创建）
        entity.setStatus(InstitutionEnums.InstitutionStatus.INSTITUTION_CREATE.getValue());
        // A blank currency defaults to "CNY", the same default createFullFlow uses, so both create
        // paths store a currency.
        if (StrUtil.isBlank(entity.getCurrency())) {
            entity.setCurrency("CNY");
        }
        institutionMapper.insert(entity);
        log.info("创建费控制度成功: institutionId={}, name={}", institutionId, dto.getInstitutionName());
        // Re-reads the row by the id MyBatis-Plus filled in on insert, so the VO reflects the row
        // as stored rather than the in-memory entity.
        return BeanUtil.copyProperties(institutionMapper.selectById(entity.getId()), InstitutionVO.class);
    }

    // ================================================================
    // 完整流程：institution.create → scope.modify → [issuerule.create] → 本地DB
    // ================================================================

    /**
     * 创建控制单制度（完整流程）
     * 完整流程：
     *   1. 生成 outer_source_id（UUID）
     *   2. 调用 institution.create 创建制度 + 使用规则
     *   3. 调用 scope.modify 设置适用范围（如有 scope）
     *   4. 调用 issuerule.create 创建发放规则（仅定期发放 grant_mode=period）
     *   5. 写入本地 expense_institution 表
     *
     * @param data 采集到的表单数据（institution_name, scene_type, expense_type, effective, grant_mode 等）
     */
    @Transactional
    public InstitutionVO createFullFlow(Map<String, Object> data) {
        // ── Step 0: 基础校验 ──
        String enterpriseId = (String) data.getOrDefault("enterprise_id", "");
        // The name comes from institution_name, else from name, else is empty. Both checks below
        // run before any remote call, so a missing name or enterprise sends no Alipay request.
        String institutionName = (String) data.getOrDefault("institution_name", data.getOrDefault("name", ""));
        if (StrUtil.isBlank(institutionName)) throw new BusinessException(400, "制度名称不能为空");
        if (StrUtil.isBlank(enterpriseId)) throw new BusinessException(400, "企业ID不能为空");

        // ── Step 1: 生成 outer_source_id（UUID）──
        String expenseType = (String) data.getOrDefault("expense_type", "DEFAULT");
        // 兼容旧值 GENERAL → DEFAULT
        if ("GENERAL".equals(expenseType)) {
            expenseType = "DEFAULT";
        }
        String outerSourceId = (String) data.getOrDefault("outer_source_id", UUID.randomUUID().toString().replace("-", ""));

        // 适用范围映射：前端 scope → 支付宝 adapter_type
        String applicableScope = (String) data.getOrDefault("applicable_scope", "none");
        String adapterType = mapScopeToAdapterType(applicableScope);
        // An unchecked cast whose elements are not checked here. The same list is sent to
        // scope.modify and, for EMPLOYEE_SELECT, becomes the employee ids of the quota rows.
        List<String> scopeOwnerIdList = (List<String>) data.get("scope_owner_id_list");

        // ── Step 2: 调用 institution.create 创建制度 ──
        AlipayEbppInvoiceInstitutionCreateModel createModel = new AlipayEbppInvoiceInstitutionCreateModel();
        createModel.setEnterpriseId(enterpriseId);
        createModel.setInstitutionName(institutionName);
        createModel.setInstitutionDesc((String) data.get("institution_desc"));
        createModel.setSceneType((String) data.get("scene_type"));
        createModel.setExpenseType(expenseType);
        createModel.setConsultMode((String) data.get("consult_mode"));
        // 日期处理：yyyy-MM-dd 格式补全为 yyyy-MM-dd HH:mm:ss 后解析
        try {
            // SimpleDateFormat is not thread-safe, so a new instance is made per call instead of
            // being shared.
            java.text.SimpleDateFormat alipayFmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 与本地存储（Step 5）一致按 UTC 解析，不随服务器时区偏移
            alipayFmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            String startDate = (String) data.get("effective_start_date");
            if (startDate != null) {
                // 若传入的是 yyyy-MM-dd 格式，自动补全为 yyyy-MM-dd 00:00:00
                if (startDate.length() == 10) startDate = startDate + " 00:00:00";
                createModel.setEffectiveStartDate(alipayFmt.parse(startDate));
            }
            String endDate = (String) data.get("effective_end_date");
            if (endDate != null) {
                // 若传入的是 yyyy-MM-dd 格式，自动补全为 yyyy-MM-dd 23:59:59
                if (endDate.length() == 10) endDate = endDate + " 23:59:59";
                createModel.setEffectiveEndDate(alipayFmt.parse(endDate));
            }
        } catch (java.text.ParseException e) {
            // This is a plain RuntimeException, not a BusinessException, and it is thrown before
            // any remote call, so nothing needs undoing.
            throw new RuntimeException("制度日期格式错误", e);
        }
        // 若适用范围为 none，则不设置适配器
        if (!"NONE".equals(adapterType)) {
            createModel.setAdapterType(adapterType);
        }
        // 使用规则（standard_info_list）随 institution.create 一并提交
        List<Map<String, Object>> standardInfoList = (List<Map<String, Object>>) data.get("standard_info_list");
        if (standardInfoList != null && !standardInfoList.isEmpty()) {
            List<StandardInfo> stdList = new ArrayList<>();
            for (Map<String, Object> std : standardInfoList) {
                StandardInfo si = new StandardInfo();
                si.setStandardName((String) std.get("standard_name"));
                si.setStandardDesc((String) std.get("standard_desc"));
                si.setStandardId((String) std.get("standard_id"));
                // The id is converted with toString, so numeric ids are accepted. It links each
                // submitted rule to the standard_id Alipay assigns.
                Object outerId = std.get("outer_source_id");
                if (outerId != null) {
                    si.setOuterSourceId(outerId.toString());
                }
                List<Map<String, Object>> conditionList = (List<Map<String, Object>>) std.get("standard_condition_info_list");
                if (conditionList != null && !conditionList.isEmpty()) {
                    List<StandardConditionInfo> condList = new ArrayList<>();
                    for (Map<String, Object> cond : conditionList) {
                        StandardConditionInfo sci = new StandardConditionInfo();
                        sci.setRuleFactor((String) cond.get("rule_factor"));
                        sci.setRuleOperator((String) cond.get("rule_operator"));
                        sci.setRuleValue((String) cond.get("rule_value"));
                        condList.add(sci);
                    }
                    si.setStandardConditionInfoList(condList);
                }
                stdList.add(si);
            }
            createModel.setStandardInfoList(stdList);
        }

        AlipayEbppInvoiceInstitutionCreateRequest createRequest = new AlipayEbppInvoiceInstitutionCreateRequest();
        createRequest.setBizModel(createModel);
        // 使用规则 outer_source_id → 支付宝返回的 standard_id
        Map<String, String> standardIdMapping = new java.util.HashMap<>();

        String institutionId;
        try {
            AlipayEbppInvoiceInstitutionCreateResponse createResponse =
                    alipayClientFactory.getClient(enterpriseId).execute(createRequest);
            // A non-success response throws before anything exists remotely, so this step needs no
            // rollback delete. The sub-message is preferred over the general message when present.
            if (!createResponse.isSuccess()) {
                throw new BusinessException(400, "创建费控制度失败: " +
                        (createResponse.getSubMsg() != null ? createResponse.getSubMsg() : createResponse.getMsg()));
            }
            institutionId = createResponse.getInstitutionId();
            // Entries missing either id are skipped, so the mapping holds no null key or value.
            if (createResponse.getStandardIdInfoList() != null) {
                for (com.alipay.api.domain.StandardIdInfo info : createResponse.getStandardIdInfoList()) {
                    if (info.getOuterSourceId() != null && info.getStandardId() != null) {
                        standardIdMapping.put(info.getOuterSourceId(), info.getStandardId());
                    }
                }
            }
        } catch (AlipayApiException e) {
            // Only AlipayApiException is converted here; the BusinessException from the
            // failed-response check above passes through unchanged.
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }

        // ── Step 3: 调用 scope.modify 设置适用范围 ──
        // 如果失败则调用 delete 回滚（删除刚创建的制度）
        Map<String, Object> scopeData = null;
        try {
            // The raw applicable_scope string is tested, not the mapped adapter. For example,
            // "xyz" enters this branch with adapter "NONE" and sends scope.modify with that value.
            if (StrUtil.isNotBlank(applicableScope) && !"none".equals(applicableScope)) {
                // scopeData mirrors what is sent to scope.modify, in the shape
                // createInstitutionQuotas reads (adapter_type, owner_type, add_owner_id_list).
                scopeData = new java.util.LinkedHashMap<>();
            scopeData.put("adapter_type", adapterType);
            // owner_type defaults to EMPLOYEE in scopeData, but the remote model gets an owner
            // type only when scope_owner_type was supplied.
            scopeData.put("owner_type", data.getOrDefault("scope_owner_type", "EMPLOYEE"));
            if (scopeOwnerIdList != null && !scopeOwnerIdList.isEmpty()) {
                scopeData.put("add_owner_id_list", scopeOwnerIdList);
            }

            AlipayEbppInvoiceInstitutionScopeModifyModel scopeModel = new AlipayEbppInvoiceInstitutionScopeModifyModel();
            scopeModel.setInstitutionId(institutionId);
            scopeModel.setEnterpriseId(enterpriseId);
            scopeModel.setAdapterType(adapterType);
            if (data.get("scope_owner_type") != null) {
                scopeModel.setOwnerType((String) data.get("scope_owner_type"));
            }
            if (scopeOwnerIdList != null && !scopeOwnerIdList.isEmpty()) {
                scopeModel.setAddOwnerIdList(scopeOwnerIdList);
            }

            AlipayEbppInvoiceInstitutionScopeModifyRequest scopeReq = new AlipayEbppInvoiceInstitutionScopeModifyRequest();
            scopeReq.setBizModel(scopeModel);

            AlipayEbppInvoiceInstitutionScopeModifyResponse scopeResp =
                    alipayClientFactory.getClient(enterpriseId).execute(scopeReq);
            if (!scopeResp.isSuccess()) {
                throw new BusinessException(400, "设置适用范围失败: " +
                        (scopeResp.getSubMsg() != null ? scopeResp.getSubMsg() : scopeResp.getMsg()));
            }
            log.info("scope.modify 成功: institutionId={}, adapterType={}", institutionId, adapterType);
            }
        } catch (Exception e) {
            // 回滚：delete 已创建的制度
            try {
                // The catch covers both a failed response and transport errors. It deletes the
                // institution just created remotely so Alipay does not keep an institution with no
                // local row. A failed rollback is only logged, and the original error is still
                // rethrown.
                AlipayEbppInvoiceInstitutionDeleteModel rollbackModel = new AlipayEbppInvoiceInstitutionDeleteModel();
                rollbackModel.setInstitutionId(institutionId);
                rollbackModel.setEnterpriseId(enterpriseId);
                AlipayEbppInvoiceInstitutionDeleteRequest rollbackReq = new AlipayEbppInvoiceInstitutionDeleteRequest();
                rollbackReq.setBizModel(rollbackModel);
                alipayClientFactory.getClient(enterpriseId).execute(rollbackReq);
            } catch (Exception ignored) {
                log.warn("回滚删除支付宝制度失败: institutionId={}", institutionId);
            }
            // A BusinessException is rethrown as is to keep its message; any other exception is
            // wrapped with status 400.
            if (e instanceof BusinessException) throw (BusinessException) e;
            throw new BusinessException(400, "设置适用范围失败: " + e.getMessage());
        }

        // ── Step 4: 定期发放时调 issuerule.create ──
        Map<String, Object> issueruleData = null;
        // grant_mode defaults to manual. Only the exact value "period" creates an issue rule, and
        // the same value decides whether Step 6 quotas start active.
        String grantMode = (String) data.getOrDefault("grant_mode", "manual");
        if ("period".equals(grantMode)) {
            // Derives quota type, issue period, amount, modes and name from the form data;
            // buildIssueRuleData holds the mappings.
            issueruleData = buildIssueRuleData(data);
            try {
                AlipayEbppInvoiceIssueruleCreateModel irModel = new AlipayEbppInvoiceIssueruleCreateModel();
                irModel.setTargetType("INSTITUTION");
                irModel.setTargetId(institutionId);
                irModel.setEnterpriseId(enterpriseId);
                irModel.setQuotaType((String) issueruleData.get("quota_type"));
                irModel.setIssueType((String) issueruleData.get("issue_type"));
                irModel.setIssueAmountValue((String) issueruleData.get("issue_amount_value"));
                Object ruleOuterSrcId = issueruleData.get("outer_source_id");
                if (ruleOuterSrcId != null) {
                    irModel.setOuterSourceId(ruleOuterSrcId.toString());
                }
                Object issueRuleName = issueruleData.get("issue_rule_name");
                if (issueRuleName != null) {
                    irModel.setIssueRuleName(issueRuleName.toString());
                }
                Object effectivePeriod = issueruleData.get("effective_period");
                if (effectivePeriod != null) {
                    irModel.setEffectivePeriod(effectivePeriod.toString());
                }
                if (issueruleData.get("invalid_mode") != null) {
                    // buildIssueRuleData supplies these as Integer. They are widened to Long
                    // through their string form, which also accepts numeric strings.
                    irModel.setInvalidMode(Long.valueOf(issueruleData.get("invalid_mode").toString()));
                }
                if (issueruleData.get("share_mode") != null) {
                    irModel.setShareMode(Long.valueOf(issueruleData.get("share_mode").toString()));
                }

                AlipayEbppInvoiceIssueruleCreateRequest irReq = new AlipayEbppInvoiceIssueruleCreateRequest();
                irReq.setBizModel(irModel);

                AlipayEbppInvoiceIssueruleCreateResponse irResp =
                        alipayClientFactory.getClient(enterpriseId).execute(irReq);
                if (!irResp.isSuccess()) {
                    throw new BusinessException(400, "创建发放规则失败: " +
                            (irResp.getSubMsg() != null ? irResp.getSubMsg() : irResp.getMsg()));
                }
                issueruleData.put("issue_rule_id", irResp.getIssueRuleId());
                log.info("issuerule.create 成功: institutionId={}, issueRuleId={}", institutionId, irResp.getIssueRuleId());
            } catch (Exception e) {
                // 回滚：delete 已创建的制度
                try {
                    // Same rollback as the scope step. The local table has not been written yet,
                    // so only the remote institution needs removing.
                    AlipayEbppInvoiceInstitutionDeleteModel rollbackModel = new AlipayEbppInvoiceInstitutionDeleteModel();
                    rollbackModel.setInstitutionId(institutionId);
                    rollbackModel.setEnterpriseId(enterpriseId);
                    AlipayEbppInvoiceInstitutionDeleteRequest rollbackReq = new AlipayEbppInvoiceInstitutionDeleteRequest();
                    rollbackReq.setBizModel(rollbackModel);
                    alipayClientFactory.getClient(enterpriseId).execute(rollbackReq);
                } catch (Exception ignored) {
                    log.warn("回滚删除支付宝制度失败: institutionId={}", institutionId);
                }
                if (e instanceof BusinessException) throw (BusinessException) e;
                throw new BusinessException(400, "创建发放规则失败: " + e.getMessage());
            }
        }

        // ── Step 5: 写入本地 DB ──
        ExpenseInstitutionEntity entity = new ExpenseInstitutionEntity();
        // Local writes start only after every remote step has succeeded, so a remote failure
        // leaves no local row.
        entity.setInstitutionId(institutionId);
        entity.setInstitutionName(institutionName);
        entity.setInstitutionDesc((String) data.get("institution_desc"));
        entity.setEnterpriseId(enterpriseId);
        entity.setSceneType((String) data.get("scene_type"));
        entity.setExpenseType(expenseType);
        entity.setExpenseSubType((String) data.get("expense_sub_type"));
        // 新建制度统一使用 INSTITUTION_CREATE（已创建）
        entity.setStatus(InstitutionEnums.InstitutionStatus.INSTITUTION_CREATE.getValue());
        // These defaults apply only when the key is absent. create() strips null values first, so
        // the defaults also reach DTO fields left empty; for example, a missing effective gives
        // "1" and a missing consult_mode gives "0".
        entity.setCurrency((String) data.getOrDefault("currency", "CNY"));
        entity.setEffective((String) data.getOrDefault("effective", "1"));
        entity.setConsultMode((String) data.getOrDefault("consult_mode", "0"));
        entity.setMultiEmployeeShareMode((String) data.getOrDefault("multi_employee_share_mode", "0"));
        // grant_mode：标识制度发放模式（manual/period）
        entity.setGrantMode(grantMode);
        entity.setPeriodType((String) data.get("period_type"));
        if (data.get("amount") != null) {
            // toString accepts a BigDecimal, another number or a numeric string. A non-numeric
            // string throws NumberFormatException, which is unchecked and so rolls back the local
            // transaction.
            entity.setAmount(new BigDecimal(data.get("amount").toString()));
        }
        if (data.get("single_limit") != null) {
            entity.setSingleLimit(new BigDecimal(data.get("single_limit").toString()));
        }
        entity.setEffectiveTimeType((String) data.getOrDefault("effective_time_type", "unlimited"));
        entity.setApplicableScope(applicableScope);
        // 处理生效时间 - 格式转换（yyyy-MM-dd -> yyyy-MM-dd HH:mm:ss）
        String startDate = (String) data.get("effective_start_date");
        String endDate = (String) data.get("effective_end_date");
        // The date strings are completed the same way as in Step 2, so the local start and end
        // match what was sent to Alipay.
        if (StrUtil.isNotBlank(startDate) && startDate.length() == 10) {
            startDate = startDate + " 00:00:00";
        }
        // The far-future end is filled only when the data map itself holds "unlimited" under
        // effective_time_type; the stored effective_time_type defaults to "unlimited" separately
        // when the key is absent.
        if (StrUtil.isNotBlank(endDate) && endDate.length() == 10) {
            endDate = endDate + " 23:59:59";
        } else if (StrUtil.isBlank(endDate) && "unlimited".equals(data.get("effective_time_type"))) {
            // 长期有效：使用远期默认值
            endDate = "2099-12-31 23:59:59";
        }
        if (StrUtil.isNotBlank(startDate)) {
            // For example, a completed string yyyy-MM-dd 00:00:00 becomes yyyy-MM-ddT00:00:00Z,
            // which OffsetDateTime.parse reads as ISO-8601 with a UTC offset.
            entity.setEffectiveStartDate(OffsetDateTime.parse(startDate.replace(" ", "T") + "Z"));
        }
        if (StrUtil.isNotBlank(endDate)) {
            entity.setEffectiveEndDate(OffsetDateTime.parse(endDate.replace(" ", "T") + "Z"));
        }
        institutionMapper.insert(entity);

        // ── Step 5b: 保存 standard_info_list 到 expense_rule 表 ──
        List<Map<String, Object>> localStandardInfoList = (List<Map<String, Object>>) data.get("standard_info_list");
        if (localStandardInfoList != null && !localStandardInfoList.isEmpty()) {
            for (int idx = 0; idx < localStandardInfoList.size(); idx++) {
                Map<String, Object> std = localStandardInfoList.get(idx);
                List<Map<String, Object>> conditionList = (List<Map<String, Object>>) std.get("standard_condition_info_list");

                // 从条件列表提取单笔限额（QUOTA_TOTAL）
                BigDecimal singleLimitVal = null;
                // The QUOTA_TOTAL condition value becomes the rule's single limit. With several
                // such conditions the last parsable one wins, and a missing or unparsable value is
                // skipped, which can leave the limit null.
                if (conditionList != null) {
                    for (Map<String, Object> cond : conditionList) {
                        if ("QUOTA_TOTAL".equals(cond.get("rule_factor"))) {
                            try { singleLimitVal = new BigDecimal(cond.get("rule_value").toString()); } catch (Exception ignore) {}
                        }
                    }
                }

                ExpenseRuleEntity rule = new ExpenseRuleEntity();
                // Falls back to std_<institutionId>_<index>, so rules without an outer_source_id
                // still get a distinct number per institution; the first such rule ends in _0.
                rule.setOutBizNo((String) std.getOrDefault("outer_source_id", "std_" + institutionId + "_" + idx));
                rule.setInstitutionId(institutionId);
                String outerSrcId = (String) std.get("outer_source_id");
                // The mapping holds only ids Alipay returned for this institution. A rule whose
                // outer_source_id was not returned keeps the standard_id from the input, which may
                // be null.
                String mappedStandardId = outerSrcId != null ? standardIdMapping.get(outerSrcId) : null;
                rule.setRuleId(mappedStandardId != null ? mappedStandardId : (String) std.get("standard_id"));
                rule.setStandardName((String) std.get("standard_name"));
                rule.setStandardDesc((String) std.get("standard_desc"));
                rule.setExpenseTypeSubCategory((String) std.getOrDefault("expense_type_sub_category", "DEFAULT"));
                rule.setEnterpriseId(enterpriseId);
                rule.setSingleLimit(singleLimitVal);
                // 存储完整使用规则信息 JSON
                if (conditionList != null) {
                    // Conditions are stored as JSON under the key standard_condition_info_list. A
                    // serialisation failure is only logged, and the rule row is still inserted
                    // without condition_info.
                    try {
                        rule.setConditionInfo(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(
                                Map.of("standard_condition_info_list", conditionList)));
                    } catch (Exception e) {
                        log.warn("保存使用规则 - 序列化 conditionInfo 失败: {}", e.getMessage());
                    }
                }
                ruleMapper.insert(rule);
            }
            log.info("已保存 {} 条使用规则: institutionId={}", standardInfoList.size(), institutionId);
        }

        // ── Step 6: 创建员工额度记录（expense_quota 表）──
        if (scopeData != null) {
            // Quota creation is best effort: its exceptions are caught and logged, so the
            // institution and rules stay written even if no quota row is made.
            try {
                createInstitutionQuotas(institutionId, enterpriseId, scopeData, data);
            } catch (Exception e) {
                log.warn("创建员工额度记录失败（不影响制度创建）: {}", e.getMessage(), e);
            }
        }

        log.info("创建费控制度(完整流程)成功: institutionId={}, name={}, scope={}, grantMode={}",
                institutionId, institutionName, applicableScope, grantMode);

        // Re-reads the row as in create, so the VO shows what was stored.
        return BeanUtil.copyProperties(institutionMapper.selectById(entity.getId()), InstitutionVO.class);
    }

    /**
     * Updates a local institution, then applies the status change to all its quota rows, then
     * sends the merged fields to Alipay. The lookup by institutionId has no enterprise filter. The
     * primary key is used only when institutionId is blank, and a request with neither gets a 400.
     */
    @Transactional
    public InstitutionVO update(InstitutionUpdateDTO dto) {
        // 优先用 institutionId，其次用数据库主键 id
        ExpenseInstitutionEntity existing;
        if (StrUtil.isNotBlank(dto.getInstitutionId())) {
            existing = institutionMapper.selectOne(new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                    .eq(ExpenseInstitutionEntity::getInstitutionId, dto.getInstitutionId()));
            if (existing == null) {
                throw new BusinessException(404, "费控制度不存在: institutionId=" + dto.getInstitutionId());
            }
        } else if (dto.getId() != null) {
            existing = requireEntity(dto.getId());
        } else {
            throw new BusinessException(400, "修改费控制度失败: institutionId 和 id 不能同时为空");
        }
        // 只复制非空字段，未传的字段保留原值（同步支付宝时仍带 enterprise_id 等）
        BeanUtil.copyProperties(dto, existing, cn.hutool.core.bean.copier.CopyOptions.create()
                .setIgnoreNullValue(true).setIgnoreProperties("id", "institutionId"));
        // 兼容旧值 GENERAL → DEFAULT
        if ("GENERAL".equals(existing.getExpenseType())) {
            existing.setExpenseType("DEFAULT");
        }
        // 长期有效：自动补齐远期默认值
        if ("unlimited".equals(existing.getEffectiveTimeType())) {
            // An unlimited institution with no end date gets the same far-future end
            // createFullFlow uses. An end date that is already set is kept even when the type is
            // unlimited.
            if (existing.getEffectiveEndDate() == null) {
                existing.setEffectiveEndDate(OffsetDateTime.parse("2099-12-31T23:59:59Z"));
            }
        }
        // effective 变更时同步 status：启用(1)→INSTITUTION_EFFECTIVE{生效中}，停用(0)→INSTITUTION_INVALID{失效}
        if (dto.getEffective() != null) {
            // Any effective value other than "1" counts as disabled, so "0" or "2" both set
            // INSTITUTION_INVALID; a null effective leaves the status unchanged.
            if ("1".equals(dto.getEffective())) {
                existing.setStatus(InstitutionEnums.InstitutionStatus.INSTITUTION_EFFECTIVE.getValue());
            } else {
                existing.setStatus(InstitutionEnums.InstitutionStatus.INSTITUTION_INVALID.getValue());
            }
        }
        // The row is written before the Alipay call, so a remote failure below does not undo the
        // local change.
        institutionMapper.updateById(existing);

        // 同步更新该制度下所有员工额度状态：effective=0 → 冻结(QUOTA_FROZEN)，effective=1 → 生效(QUOTA_ACTIVE)
        if (dto.getEffective() != null) {
            String newQuotaStatus;
            if ("1".equals(dto.getEffective())) {
                // 启用：生效中
                newQuotaStatus = QuotaStatus.QUOTA_ACTIVE.getValue();
            } else {
                // 停用：冻结
                newQuotaStatus = QuotaStatus.QUOTA_FROZEN.getValue();
            }
            // A bulk update of every quota of this institution, whatever its employee or current
            // status. The null entity means only the set() column is written. For example,
            // effective "0" freezes all its quotas, and "1" makes them all active again, including
            // pending ones.
            int updated = quotaMapper.update(null, new LambdaUpdateWrapper<QuotaEntity>()
                    .eq(QuotaEntity::getInstitutionId, existing.getInstitutionId())
                    .set(QuotaEntity::getStatus, newQuotaStatus));
            log.info("已同步更新额度状态: institutionId={}, effective={}, quotaStatus={}, updated={}",
                    existing.getInstitutionId(), dto.getEffective(), newQuotaStatus, updated);
        }

        // 同步到支付宝（失败仅记录日志）
        try {
            // Sends the merged entity, not only the changed fields, so unchanged values are sent
            // again; blank strings and null dates are left out of the request.
            AlipayEbppInvoiceInstitutionModifyModel modifyModel = new AlipayEbppInvoiceInstitutionModifyModel();
            modifyModel.setInstitutionId(existing.getInstitutionId());
            modifyModel.setEnterpriseId(existing.getEnterpriseId());
            if (StrUtil.isNotBlank(existing.getInstitutionName()))
                modifyModel.setInstitutionName(existing.getInstitutionName());
            if (StrUtil.isNotBlank(existing.getInstitutionDesc()))
                modifyModel.setInstitutionDesc(existing.getInstitutionDesc());
            if (StrUtil.isNotBlank(existing.getEffective()))
                modifyModel.setEffective(existing.getEffective());
            // Converting OffsetDateTime to Date through the instant keeps the same moment, the
            // reverse of the UTC conversion in detail.
            if (existing.getEffectiveStartDate() != null)
                modifyModel.setEffectiveStartDate(Date.from(existing.getEffectiveStartDate().toInstant()));
            if (existing.getEffectiveEndDate() != null)
                modifyModel.setEffectiveEndDate(Date.from(existing.getEffectiveEndDate().toInstant()));
            if (StrUtil.isNotBlank(existing.getConsultMode()))
                modifyModel.setConsultMode(existing.getConsultMode());

            AlipayEbppInvoiceInstitutionModifyRequest modifyRequest = new AlipayEbppInvoiceInstitutionModifyRequest();
            modifyRequest.setBizModel(modifyModel);

            AlipayEbppInvoiceInstitutionModifyResponse modifyResponse =
                    alipayClientFactory.getClient(existing.getEnterpriseId()).execute(modifyRequest);
            if (!modifyResponse.isSuccess()) {
                log.warn("支付宝 institution.modify 失败: {}",
                        modifyResponse.getSubMsg() != null ? modifyResponse.getSubMsg() : modifyResponse.getMsg());
            }
        } catch (AlipayApiException e) {
            // Only AlipayApiException is caught. Other exceptions still propagate and roll back
            // the local update made above.
            log.warn("支付宝 institution.modify 异常: {}", e.getMessage());
        }

        log.info("修改费控制度成功: id={}, institutionId={}", existing.getId(), existing.getInstitutionId());
        return BeanUtil.copyProperties(institutionMapper.selectById(existing.getId()), InstitutionVO.class);
    }

    /**
     * Deletes one institution selected by institution_id, enterprise_id or both. The remote delete
     * comes first and is best effort; the local rules, quotas and row follow.
     */
    @Transactional
    public void delete(Map<String, Object> body) {
        // 接收 institutionId 或 enterpriseId，至少传一个
        String institutionId = body != null ? (String) body.get("institution_id") : null;
        String enterpriseId  = body != null ? (String) body.get("enterprise_id")  : null;
        if (StrUtil.isBlank(institutionId) && StrUtil.isBlank(enterpriseId)) {
            throw new BusinessException(400, "删除失败，institution_id 和 enterprise_id 不能同时为空");
        }

        LambdaQueryWrapper<ExpenseInstitutionEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(institutionId)) {
            w.eq(ExpenseInstitutionEntity::getInstitutionId, institutionId);
        }
        if (StrUtil.isNotBlank(enterpriseId)) {
            w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
        }
        // When only enterprise_id is given, the enterprise must have one matching institution,
        // because MyBatis-Plus selectOne fails when several rows match.
        ExpenseInstitutionEntity entity = institutionMapper.selectOne(w);
        if (entity == null) {
            log.warn("删除跳过: 费控制度不存在, institutionId={}, enterpriseId={}", institutionId, enterpriseId);
            throw new BusinessException(404, "费控制度不存在");
        }

        // 调用支付宝删除制度（忽略异常，即使支付宝删除失败也继续本地删除）
        try {
            // The remote delete uses the stored institution id and enterprise rather than the
            // request values. Any failure or exception is only logged, so the local cleanup below
            // still runs.
            AlipayEbppInvoiceInstitutionDeleteModel deleteModel = new AlipayEbppInvoiceInstitutionDeleteModel();
            deleteModel.setInstitutionId(entity.getInstitutionId());
            deleteModel.setEnterpriseId(entity.getEnterpriseId());

            AlipayEbppInvoiceInstitutionDeleteRequest deleteRequest = new AlipayEbppInvoiceInstitutionDeleteRequest();
            deleteRequest.setBizModel(deleteModel);

            AlipayEbppInvoiceInstitutionDeleteResponse deleteResponse =
                    alipayClientFactory.getClient(entity.getEnterpriseId()).execute(deleteRequest);
            if (!deleteResponse.isSuccess()) {
                log.warn("支付宝删除失败（可能已删）: {}",
                        deleteResponse.getSubMsg() != null ? deleteResponse.getSubMsg() : deleteResponse.getMsg());
            }
        } catch (Exception e) {
            log.warn("支付宝删除异常（忽略）: {}", e.getMessage());
        }

        // 清理关联的规则和额度
        String instId = entity.getInstitutionId();
        // Child rules and quotas are matched by institution_id and removed before the parent row,
        // inside the same transaction; their counts go to the log.
        int ruleDeleted = ruleMapper.delete(new LambdaQueryWrapper<ExpenseRuleEntity>()
                .eq(ExpenseRuleEntity::getInstitutionId, instId));
        int quotaDeleted = quotaMapper.delete(new LambdaQueryWrapper<QuotaEntity>()
                .eq(QuotaEntity::getInstitutionId, instId));

        institutionMapper.deleteById(entity.getId());
        log.info("删除费控制度成功: id={}, institutionId={}, 已清理规则{}条, 额度{}条",
                entity.getId(), entity.getInstitutionId(), ruleDeleted, quotaDeleted);
    }

    /**
     * Forwards Alipay's paged scope query and reshapes the response into a snake_case map, reading
     * and writing nothing locally. The page number and size are passed as given.
     */
    public Map<String, Object> listScope(String institutionId, String enterpriseId,
                                          String ownerType, int pageNum, int pageSize) {
        try {
            // 调用支付宝查询适用范围（alipay.ebpp.invoice.institution.scopepageinfo.query）
            AlipayEbppInvoiceInstitutionScopepageinfoQueryModel queryModel =
                    new AlipayEbppInvoiceInstitutionScopepageinfoQueryModel();
            queryModel.setInstitutionId(institutionId);
            queryModel.setEnterpriseId(enterpriseId);
            queryModel.setPageNum((long) pageNum);
            queryModel.setPageSize((long) pageSize);
            if (StrUtil.isNotBlank(ownerType)) {
                queryModel.setOwnerType(ownerType);
            }

            AlipayEbppInvoiceInstitutionScopepageinfoQueryRequest queryRequest =
                    new AlipayEbppInvoiceInstitutionScopepageinfoQueryRequest();
            queryRequest.setBizModel(queryModel);

            AlipayEbppInvoiceInstitutionScopepageinfoQueryResponse queryResponse =
                    alipayClientFactory.getClient(enterpriseId).execute(queryRequest);

            if (!queryResponse.isSuccess()) {
                throw new BusinessException(400, "查询适用范围失败: " +
                        (queryResponse.getSubMsg() != null ? queryResponse.getSubMsg() : queryResponse.getMsg()));
            }

            Map<String, Object> result = new java.util.LinkedHashMap<>();
            // Each numeric field falls back to the request value, or to 0 for the total page
            // count, when the response omits it.
            result.put("page_num", queryResponse.getPageNum() != null ? queryResponse.getPageNum().longValue() : pageNum);
            result.put("page_size", queryResponse.getPageSize() != null ? queryResponse.getPageSize().longValue() : pageSize);
            result.put("total_page_count", queryResponse.getTotalPageCount() != null ? queryResponse.getTotalPageCount().longValue() : 0L);
            result.put("adapter_type", queryResponse.getAdapterType());
            result.put("owner_id_list", queryResponse.getOwnerIdList() != null ? queryResponse.getOwnerIdList() : java.util.List.of());
            result.put("owner_open_id_list", queryResponse.getOnwerOpenIdList() != null ? queryResponse.getOnwerOpenIdList() : java.util.List.of());
            // scope_info_list: 返回与顶层字段一致的格式
            result.put("scope_info_list", queryResponse.getAdapterType() != null ? java.util.List.of(
                java.util.Map.of(
                    "adapter_type", queryResponse.getAdapterType(),
                    "owner_id_list", queryResponse.getOwnerIdList() != null ? queryResponse.getOwnerIdList() : java.util.List.of(),
                    "owner_open_id_list", queryResponse.getOnwerOpenIdList() != null ? queryResponse.getOnwerOpenIdList() : java.util.List.of()
                )
            ) : java.util.List.of());

            // scope_info_list holds at most one entry copying the top-level fields. Map.of and
            // List.of reject nulls, which is why each list is null-checked and the list is empty
            // when adapter_type is missing.
            return result;

        } catch (AlipayApiException e) {
            // A failed response throws a BusinessException inside the try; it is not an
            // AlipayApiException, so it passes through this catch unchanged.
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    /**
     * 设置制度适用范围
     */
    @Transactional
    public Map<String, Object> modifyScope(String institutionId, java.util.Map<String, Object> data) {
        // 先查询制度本地记录
        ExpenseInstitutionEntity inst = institutionMapper.selectOne(
                new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                        .eq(ExpenseInstitutionEntity::getInstitutionId, institutionId));
        // A missing local row stops the method before Alipay is called, so this method changes
        // scope only for institutions that exist locally.
        if (inst == null) {
            throw new BusinessException(404, "费控制度不存在: institutionId=" + institutionId);
        }

        // The enterprise falls back to the institution's own. adapter_type defaults to
        // EMPLOYEE_ALL, so a request without it widens the local set to every activated employee.
        String enterpriseId = (String) data.getOrDefault("enterprise_id", inst.getEnterpriseId());
        String newAdapter = (String) data.getOrDefault("adapter_type", "EMPLOYEE_ALL");
        // The meaning of these lists depends on the adapter: employee ids for EMPLOYEE_SELECT and
        // department ids for EMPLOYEE_DEPARTMENT. Under EMPLOYEE_ALL they do not affect the local
        // set but are still sent to Alipay.
        List<String> addOwnerIdList = (List<String>) data.get("add_owner_id_list");
        List<String> deleteOwnerIdList = (List<String>) data.get("delete_owner_id_list");

        // ── Step 1: 查询旧适用范围员工集合（该制度当前的额度持有人，查 expense_quota 表）──
        String oldScope = inst.getApplicableScope();
        // The old set comes from quota rows, not from Alipay, so an employee whose quota was
        // removed elsewhere counts as outside the old scope. Blank ids are dropped and first-seen
        // order is kept.
        List<QuotaEntity> oldQuotas = quotaMapper.selectList(new LambdaQueryWrapper<QuotaEntity>()
                .eq(QuotaEntity::getInstitutionId, institutionId));
        Set<String> oldEmployeeIds = oldQuotas.stream()
                .map(QuotaEntity::getEmployeeId)
                .filter(CharSequenceUtil::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // ── Step 2: 计算新适用范围员工集合（支付宝为增量修改：旧集合 + 新增 − 移除）──
        Set<String> newEmployeeIds = new LinkedHashSet<>(oldEmployeeIds);
        // EMPLOYEE_ALL replaces the set instead of editing it. For example, old {A,B} with
        // activated employees {B,C} gives {B,C}.
        if ("EMPLOYEE_ALL".equals(newAdapter)) {
            List<EmployeeEntity> employees = employeeMapper.selectList(
                new LambdaQueryWrapper<EmployeeEntity>()
                    .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                    .eq(PaymentBaseEntity::getStatus, "ACTIVATED"));
            newEmployeeIds = employees.stream()
                    .filter(e -> StrUtil.isNotBlank(e.getEmployeeId()))
                    .map(EmployeeEntity::getEmployeeId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else if ("EMPLOYEE_DEPARTMENT".equals(newAdapter)) {
            // departmentIds 来自请求体 add_owner_id_list / delete_owner_id_list（部门ID列表）
            if (addOwnerIdList != null || deleteOwnerIdList != null) {
                // Only activated employees are examined, and the add test runs first. For example,
                // with add [d1] and delete [d2], an employee in both d1 and d2 is added, one only
                // in d2 is removed, and one in neither keeps the old membership. When both lists
                // are null the set is unchanged.
                java.util.Set<String> deptIdSet = new java.util.HashSet<>(addOwnerIdList != null ? addOwnerIdList : List.of());
                List<EmployeeEntity> employees = employeeMapper.selectList(
                    new LambdaQueryWrapper<EmployeeEntity>()
                        .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                        .eq(PaymentBaseEntity::getStatus, "ACTIVATED"));
                // 过滤：所属部门与新增部门有交集则加入，否则与移除部门有交集则移出
                for (EmployeeEntity emp : employees) {
                    if (emp.getEmployeeId() != null && emp.getDepartmentIds() != null) {
                        Set<String> empDepts = parseDepartmentIds(emp.getDepartmentIds());
                        if (empDepts.stream().anyMatch(deptIdSet::contains)) {
                            newEmployeeIds.add(emp.getEmployeeId());
                        } else if (deleteOwnerIdList != null && empDepts.stream().anyMatch(deleteOwnerIdList::contains)) {
                            newEmployeeIds.remove(emp.getEmployeeId());
                        }
                    }
                }
            }
        } else {
            // 其他（如 EMPLOYEE_SELECT 指定成员）：加入 add_owner_id_list，移出 delete_owner_id_list
            if (addOwnerIdList != null) {
                // Added ids are checked against the enterprise's employees of any status, so
                // unknown ids are dropped; removal uses the raw delete list without a lookup.
                List<EmployeeEntity> validated = employeeMapper.selectList(
                    new LambdaQueryWrapper<EmployeeEntity>()
                        .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                        .in(EmployeeEntity::getEmployeeId, addOwnerIdList));
                newEmployeeIds.addAll(validated.stream()
                        .filter(e -> StrUtil.isNotBlank(e.getEmployeeId()))
                        .map(EmployeeEntity::getEmployeeId)
                        .toList());
            }
            if (deleteOwnerIdList != null) {
                newEmployeeIds.removeAll(deleteOwnerIdList);
            }
        }

        // ── Step 3: 差量计算（新有旧无 → 新增额度，旧有新无 → 删除额度）──
        List<String> addEmpIds = new ArrayList<>(newEmployeeIds);
        // For example, old {A,B,C} and new {B,C,D} give addEmpIds [D] and deleteEmpIds [A], each
        // in its source set's order.
        addEmpIds.removeAll(oldEmployeeIds);
        List<String> deleteEmpIds = new ArrayList<>(oldEmployeeIds);
        deleteEmpIds.removeAll(newEmployeeIds);

        // ── Step 4: 调用支付宝 scope.modify ──
        try {
            // The remote call gets the raw add and remove lists from the request, not the computed
            // employee sets. It runs before any local write, so a remote failure leaves local rows
            // untouched.
            AlipayEbppInvoiceInstitutionScopeModifyModel scopeModel = new AlipayEbppInvoiceInstitutionScopeModifyModel();
            scopeModel.setInstitutionId(institutionId);
            scopeModel.setEnterpriseId(enterpriseId);
            scopeModel.setAdapterType(newAdapter);
            if (data.get("owner_type") != null) {
                scopeModel.setOwnerType((String) data.get("owner_type"));
            }
            if (addOwnerIdList != null && !addOwnerIdList.isEmpty()) {
                scopeModel.setAddOwnerIdList(addOwnerIdList);
            }
            if (deleteOwnerIdList != null && !deleteOwnerIdList.isEmpty()) {
                scopeModel.setRemoveOwnerIdList(deleteOwnerIdList);
            }

            AlipayEbppInvoiceInstitutionScopeModifyRequest scopeRequest =
                    new AlipayEbppInvoiceInstitutionScopeModifyRequest();
            scopeRequest.setBizModel(scopeModel);

            AlipayEbppInvoiceInstitutionScopeModifyResponse scopeResponse =
                    alipayClientFactory.getClient(enterpriseId).execute(scopeRequest);

            if (!scopeResponse.isSuccess()) {
                throw new BusinessException(400, "设置适用范围失败: " +
                        (scopeResponse.getSubMsg() != null ? scopeResponse.getSubMsg() : scopeResponse.getMsg()));
            }
            log.info("scope.modify 成功: institutionId={}, newAdapter={}", institutionId, newAdapter);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }

        // ── Step 5: 更新本地 applicable_scope 字段 ──
        String newScope = mapAdapterTypeToScope(newAdapter);
        // Maps the adapter back to the local scope word, for example EMPLOYEE_DEPARTMENT to
        // "department"; an unrecognised adapter is stored as "none".
        inst.setApplicableScope(newScope);
        // 指定部门时记录目标部门ID列表（JSON），序列化失败则取第一个
        if ("EMPLOYEE_DEPARTMENT".equals(newAdapter) && addOwnerIdList != null && !addOwnerIdList.isEmpty()) {
            try {
                // The department list is stored as a JSON array string, and only its first id is
                // kept if serialisation fails. Other adapters leave the previous department value
                // unchanged.
                inst.setDepartmentId(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(addOwnerIdList));
            } catch (Exception e) {
                inst.setDepartmentId(addOwnerIdList.get(0));
            }
        }
        institutionMapper.updateById(inst);

        // ── Step 6: 修改适用范围后同步 expense_quota 表（只做差量增删）──
        if (enterpriseId != null) {
            // The quota sync gets the precomputed differences, so it deletes and inserts only
            // changed employees. It is skipped when the enterprise id resolved to null.
            syncModifyQuotasByScope(institutionId, enterpriseId, newAdapter,
                    addEmpIds, deleteEmpIds, inst);
        }

        log.info("适用范围修改完成: institutionId={}, {} -> {}, add={}, delete={}",
                institutionId, oldScope, newScope, addEmpIds.size(), deleteEmpIds.size());

        // The counts are sizes of the computed differences. Actual inserts can be fewer, since
        // syncModifyQuotasByScope skips employees that already have a quota.
        return Map.of("result", true, "add_count", addEmpIds.size(), "delete_count", deleteEmpIds.size());
    }

    /**
     * 创建发放规则（定期发放）
     */
    @Transactional
    public Map<String, Object> createIssueRule(String institutionId, java.util.Map<String, Object> data) {
        // Creates one issue rule on Alipay and writes nothing locally, so the returned
        // issue_rule_id is the caller's only record of it.
        String quotaType = (String) data.get("quota_type");
        // These casts need Integer values, such as JSON numbers; a numeric string here raises
        // ClassCastException.
        Integer invalidMode = (Integer) data.get("invalid_mode");
        Integer shareMode = (Integer) data.get("share_mode");

        // 互斥校验：余额类型(CAP)只能可累计(invalid_mode=1)，次卡类型(COUNT)不可转赠
        if ("CAP".equals(quotaType) && invalidMode != null && invalidMode != 1) {
            // For example, CAP with invalid_mode 0 is rejected, while CAP with no invalid_mode
            // passes and sends none. COUNT with share_mode 1 is rejected.
            throw new BusinessException(400, "余额类型(CAP)的发放规则必须为可累计(invalid_mode=1)");
        }
        if ("COUNT".equals(quotaType) && shareMode != null && shareMode != 0) {
            throw new BusinessException(400, "次卡类型(COUNT)的发放规则不可转赠(share_mode=0)");
        }

        AlipayEbppInvoiceIssueruleCreateModel model = new AlipayEbppInvoiceIssueruleCreateModel();
        model.setTargetType("INSTITUTION");
        model.setTargetId(institutionId);
        model.setEnterpriseId((String) data.get("enterprise_id"));
        model.setQuotaType(quotaType);
        model.setIssueType((String) data.get("issue_type"));
        model.setIssueAmountValue((String) data.get("issue_amount_value"));
        if (data.get("outer_source_id") != null) {
            model.setOuterSourceId((String) data.get("outer_source_id"));
        }
        if (data.get("issue_rule_name") != null) {
            model.setIssueRuleName((String) data.get("issue_rule_name"));
        }
        if (data.get("effective_period") != null) {
            model.setEffectivePeriod((String) data.get("effective_period"));
        }
        if (invalidMode != null) {
            model.setInvalidMode(Long.valueOf(invalidMode));
        }
        if (shareMode != null) {
            model.setShareMode(Long.valueOf(shareMode));
        }

        try {
            AlipayEbppInvoiceIssueruleCreateRequest request = new AlipayEbppInvoiceIssueruleCreateRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceIssueruleCreateResponse response =
                    alipayClientFactory.getClient((String) data.get("enterprise_id")).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "创建发放规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            String issueRuleId = response.getIssueRuleId();
            log.info("创建发放规则成功: institutionId={}, issueRuleId={}", institutionId, issueRuleId);
            // Map.of rejects null values, so a success response without an issue rule id raises
            // NullPointerException here instead of returning.
            return Map.of("issue_rule_id", issueRuleId, "result", true);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    /**
     * 删除发放规则
     */
    @Transactional
    public Map<String, Object> deleteIssueRule(String institutionId, java.util.Map<String, Object> body) {
        // A null body gives an empty id list and an empty enterprise id, and the request is still
        // sent.
        List<String> issueRuleIdList = body != null ? (List<String>) body.get("issue_rule_id_list") : List.of();
        String enterpriseId = body != null ? (String) body.get("enterprise_id") : "";

        AlipayEbppInvoiceIssueruleDeleteModel model = new AlipayEbppInvoiceIssueruleDeleteModel();
        model.setTargetType("INSTITUTION");
        model.setTargetId(institutionId);
        model.setIssueRuleIdList(issueRuleIdList);
        model.setEnterpriseId(enterpriseId);

        try {
            AlipayEbppInvoiceIssueruleDeleteRequest request = new AlipayEbppInvoiceIssueruleDeleteRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceIssueruleDeleteResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "删除发放规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            log.info("删除发放规则成功: institutionId={}, count={}", institutionId, issueRuleIdList.size());
            return Map.of("result", true);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    /**
     * 修改发放规则（基础信息）
     */
    @Transactional
    public Map<String, Object> updateIssueRule(String institutionId, String issueRuleId, java.util.Map<String, Object> data) {
        // Sends a MODIFY_BASIC_INFO change for one rule and sets only keys with non-null values,
        // so omitted fields stay out of the request. Unlike createIssueRule, invalid_mode and
        // share_mode go through toString, so both numbers and numeric strings are accepted.
        AlipayEbppInvoiceIssueruleModifyModel model = new AlipayEbppInvoiceIssueruleModifyModel();
        model.setTargetType("INSTITUTION");
        model.setTargetId(institutionId);
        model.setIssueRuleId(issueRuleId);
        model.setAction("MODIFY_BASIC_INFO");
        model.setEnterpriseId((String) data.get("enterprise_id"));

        if (data.get("issue_rule_name") != null) {
            model.setIssueRuleName((String) data.get("issue_rule_name"));
        }
        if (data.get("quota_type") != null) {
            model.setQuotaType((String) data.get("quota_type"));
        }
        if (data.get("issue_type") != null) {
            model.setIssueType((String) data.get("issue_type"));
        }
        if (data.get("issue_amount_value") != null) {
            model.setIssueAmountValue((String) data.get("issue_amount_value"));
        }
        if (data.get("effective") != null) {
            model.setEffective((String) data.get("effective"));
        }
        if (data.get("effective_period") != null) {
            model.setEffectivePeriod((String) data.get("effective_period"));
        }
        if (data.get("invalid_mode") != null) {
            model.setInvalidMode(Long.valueOf(data.get("invalid_mode").toString()));
        }
        if (data.get("share_mode") != null) {
            model.setShareMode(Long.valueOf(data.get("share_mode").toString()));
        }

        try {
            AlipayEbppInvoiceIssueruleModifyRequest request = new AlipayEbppInvoiceIssueruleModifyRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceIssueruleModifyResponse response =
                    alipayClientFactory.getClient((String) data.get("enterprise_id")).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "修改发放规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            log.info("修改发放规则成功: institutionId={}, issueRuleId={}", institutionId, issueRuleId);
            return Map.of("result", true);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝异常: " + e.getMessage());
        }
    }

    // ========================================
    // 私有辅助方法
    // ========================================

    private ExpenseInstitutionEntity requireEntity(Long id) {
        // Turns a missing primary key into the same 404 the other lookups raise; detailById and
        // update both use it.
        ExpenseInstitutionEntity entity = institutionMapper.selectById(id);
        if (entity == null) throw new BusinessException(404, "费控制度不存在");
        return entity;
    }

    /**
     * A null query returns a wrapper with no filters. institutionName takes precedence over name,
     * and the name is a LIKE match on both sides, so "travel" finds "Business travel"; the other
     * filters are exact.
     */
    private LambdaQueryWrapper<ExpenseInstitutionEntity> buildQuery(InstitutionQueryDTO q) {
        LambdaQueryWrapper<ExpenseInstitutionEntity> w = new LambdaQueryWrapper<>();
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getEnterpriseId())) {
            w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, q.getEnterpriseId());
        }
        String instName = StrUtil.isNotBlank(q.getInstitutionName()) ? q.getInstitutionName() : q.getName();
        if (StrUtil.isNotBlank(instName)) {
            w.like(ExpenseInstitutionEntity::getInstitutionName, instName);
        }
        if (StrUtil.isNotBlank(q.getExpenseType())) {
            w.eq(ExpenseInstitutionEntity::getExpenseType, q.getExpenseType());
        }
        if (StrUtil.isNotBlank(q.getStatus())) {
            w.eq(ExpenseInstitutionEntity::getStatus, q.getStatus());
        }
        return w;
    }

    /**
     * The inverse of mapScopeToAdapterType, except that DEPARTMENT_SELECT also maps to
     * "department", which maps back to EMPLOYEE_DEPARTMENT. Null stays null, and unknown values
     * become "none".
     */
    private static String mapAdapterTypeToScope(String adapterType) {
        if (adapterType == null) return null;
        return switch (adapterType) {
            case "EMPLOYEE_SELECT" -> "employee";
            case "EMPLOYEE_DEPARTMENT", "DEPARTMENT_SELECT" -> "department";
            case "EMPLOYEE_ALL" -> "all";
            default -> "none";
        };
    }

    /**
     * Null stays null, and any unknown scope, including "none", becomes "NONE", which
     * createFullFlow treats as no adapter.
     */
    private static String mapScopeToAdapterType(String scope) {
        if (scope == null) return null;
        return switch (scope) {
            case "employee" -> "EMPLOYEE_SELECT";
            case "department" -> "EMPLOYEE_DEPARTMENT";
            case "all" -> "EMPLOYEE_ALL";
            default -> "NONE";
        };
    }

    /**
     * 构建发放规则数据（从请求参数中提取 periodType、amount）
     */
    private Map<String, Object> buildIssueRuleData(Map<String, Object> data) {
        // For example, period_type "weekly" with amount 200 and no effective_time_type gives
        // ISSUE_WEEK, issue amount "200", invalid_mode 1 and share_mode 0. An unknown period such
        // as "hourly" falls back to ISSUE_MONTH, and a missing amount becomes "0".
        Map<String, Object> ruleData = new java.util.LinkedHashMap<>();
        String periodTypeRaw = (String) data.getOrDefault("period_type", "monthly");
        String issueType = switch (periodTypeRaw) {
            case "daily" -> "ISSUE_DAY";
            case "weekly" -> "ISSUE_WEEK";
            case "monthly" -> "ISSUE_MONTH";
            case "quarterly" -> "ISSUE_QUARTER";
            case "yearly" -> "ISSUE_YEAR";
            default -> "ISSUE_MONTH";
        };
        Object amountObj = data.get("amount");
        String amountStr = amountObj != null ? amountObj.toString() : "0";
        String effectiveTimeType = (String) data.getOrDefault("effective_time_type", "unlimited");
        // effective_period is a JSON string passed unchanged to the issue-rule request.
        String effectivePeriod = "{\"all\": true}"; // 默认全量

        ruleData.put("quota_type", "CAP");
        ruleData.put("issue_type", issueType);
        ruleData.put("issue_amount_value", amountStr);
        // Reads institution_name only, so when createFullFlow took the name from the name key, the
        // rule name is just the suffix.
        ruleData.put("issue_rule_name", data.getOrDefault("institution_name", "") + "-发放规则");
        ruleData.put("effective_period", effectivePeriod);
        ruleData.put("invalid_mode", "unlimited".equals(effectiveTimeType) ? 1 : 0);
        ruleData.put("share_mode", 0);
        // A caller-supplied outer_source_id is reused for the rule; otherwise a fresh 32-character
        // id is made.
        ruleData.put("outer_source_id", data.getOrDefault("outer_source_id", UUID.randomUUID().toString().replace("-", "")));
        return ruleData;
    }

    /**
     * 创建员工额度记录（expense_quota 表）
     * 根据适用范围找到所有员工，为每个员工创建关联的额度记录
     * 定期发放且在有效期内：status=ACTIVE，金额=period amount
     * 其他情况：status=PENDING，金额=0
     */
    private void createInstitutionQuotas(String institutionId, String enterpriseId,
                                          Map<String, Object> scopeData,
                                          Map<String, Object> rawData) {
        // Quotas start at the period amount only when grant_mode is "period", the amount is above
        // zero and now lies within the effective dates. For example, period with amount 500 inside
        // the window gives total and available 500 with QUOTA_ACTIVE, while manual mode or amount
        // 0 gives 0 with QUOTA_PENDING.
        String grantMode = (String) rawData.getOrDefault("grant_mode", "manual");
        BigDecimal amountVal = rawData.get("amount") != null
                ? new BigDecimal(rawData.get("amount").toString()) : BigDecimal.ZERO;
        boolean isInPeriod = computeIsInPeriod(rawData);
        boolean isActive = "period".equals(grantMode) && amountVal.compareTo(BigDecimal.ZERO) > 0 && isInPeriod;

        // 收集需要关联的员工ID列表
        List<String> employeeIds = new ArrayList<>();
        // EMPLOYEE_SELECT uses the given ids without looking them up, EMPLOYEE_ALL takes all
        // activated employees, and EMPLOYEE_DEPARTMENT takes activated employees sharing a
        // department with the given ids. Any other adapter yields no employees.
        String adapterType = (String) scopeData.getOrDefault("adapter_type", "");
        List<String> addIds = (List<String>) scopeData.get("add_owner_id_list");

        if ("EMPLOYEE_SELECT".equals(adapterType)) {
            // 指定员工：使用 add_owner_id_list
            if (addIds != null) {
                employeeIds.addAll(addIds.stream().filter(CharSequenceUtil::isNotBlank).toList());
            }
        } else if ("EMPLOYEE_ALL".equals(adapterType)) {
            // 全员：查询所有 ACTIVATED 员工
            List<EmployeeEntity> employees = employeeMapper.selectList(
                new LambdaQueryWrapper<EmployeeEntity>()
                    .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                    .eq(PaymentBaseEntity::getStatus, "ACTIVATED"));
            employeeIds = employees.stream()
                .filter(e -> StrUtil.isNotBlank(e.getEmployeeId()))
                .map(EmployeeEntity::getEmployeeId)
                .toList();
        } else if ("EMPLOYEE_DEPARTMENT".equals(adapterType) && addIds != null) {
            // 指定部门：查询所有所属部门匹配的 ACTIVATED 员工
            Set<String> deptIdSet = new HashSet<>(addIds);
            List<EmployeeEntity> employees = employeeMapper.selectList(
                new LambdaQueryWrapper<EmployeeEntity>()
                    .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                    .eq(PaymentBaseEntity::getStatus, "ACTIVATED"));
            for (EmployeeEntity emp : employees) {
                if (emp.getEmployeeId() != null && emp.getDepartmentIds() != null) {
                    Set<String> empDepts = parseDepartmentIds(emp.getDepartmentIds());
                    if (empDepts.stream().anyMatch(deptIdSet::contains)) {
                        employeeIds.add(emp.getEmployeeId());
                    }
                }
            }
        }

        // 去重
        employeeIds = employeeIds.stream().distinct().toList();

        // Duplicates were removed keeping first order, so each employee is handled once below; an
        // empty list returns here without writes.
        if (employeeIds.isEmpty()) {
            log.info("无员工需要创建额度记录: institutionId={}", institutionId);
            return;
        }

        BigDecimal total;
        BigDecimal available;
        String status;
        if (isActive) {
            total = amountVal;
            available = amountVal;
            status = QuotaStatus.QUOTA_ACTIVE.getValue();
        } else {
            total = BigDecimal.ZERO;
            available = BigDecimal.ZERO;
            status = QuotaStatus.QUOTA_PENDING.getValue();
        }

        int created = 0;
        for (String empId : employeeIds) {
            // 幂等检查：用 employee_id + institution_id 唯一标识，避免同一制度为同一员工重复创建
            Long exists = quotaMapper.selectCount(new LambdaQueryWrapper<QuotaEntity>()
                    .eq(QuotaEntity::getEmployeeId, empId)
                    .eq(QuotaEntity::getInstitutionId, institutionId));
            // Skips employees that already have a quota for this institution, so running the
            // method again inserts no second row for them.
            if (exists != null && exists > 0) continue;

            QuotaEntity quota = new QuotaEntity();
            quota.setEmployeeId(empId);
            quota.setInstitutionId(institutionId);
            // 定期发放(grant_mode=period): quota_type=CAP(余额类型)，manual: quota_type=NULL
            quota.setQuotaType("period".equals(grantMode) ? "CAP" : null);
            // 记录发放来源为制度
            quota.setTargetType("INSTITUTION");
            quota.setTargetId(institutionId);
            // The business number is built as inst_<institutionId>_<employeeId>, identifying the
            // same employee and institution pair the check above tests.
            quota.setOutBizNo("inst_" + institutionId + "_" + empId);
            quota.setQuotaId(UUID.randomUUID().toString().replace("-", ""));
            quota.setTotalAmount(total);
            quota.setAvailableAmount(available);
            quota.setStatus(status);
            quota.setEnterpriseId(enterpriseId);
            quotaMapper.insert(quota);
            created++;
        }
        log.info("创建员工额度记录完成: institutionId={}, count={}, mode={}, status={}, amount={}, inPeriod={}",
                institutionId, created, grantMode, status, total, isInPeriod);
    }

    /**
     * 判断制度当前是否在生效期内
     * 规则：
     * 1. 今天 < 生效开始日期 → 未到期
     * 2. 生效开始日期 ≤ 今天 ≤ 生效结束日期 → 在有效期内
     * 3. 今天 > 生效结束日期 → 已到期
     * 4. 两者都为空，视为在有效期内
     */
    private static boolean computeIsInPeriod(Map<String, Object> rawData) {
        // Compares the current instant with dates read as UTC. OffsetDateTime compares by instant,
        // so the server's offset does not change the result. Both bounds are inclusive: a start
        // equal to now counts as started.
        java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
        try {
            String startStr = (String) rawData.get("effective_start_date");
            String endStr = (String) rawData.get("effective_end_date");

            // 检查开始日期
            if (StrUtil.isNotBlank(startStr)) {
                // 标准化：去掉 Z 和 T → 统一空格，再标准化为 ISO-8601 后缀 Z
                String normalized = startStr.replace("Z", "").replace("T", " ");
                // 截断毫秒部分：取前 19 个字符（yyyy-MM-dd HH:mm:ss）
                if (normalized.length() >= 19) {
                    // For example, a value of the form yyyy-MM-ddTHH:mm:ss.SSSZ loses its Z, its T
                    // becomes a space, and its 23 characters are cut to 19. A bare yyyy-MM-dd is
                    // not cut, becomes yyyy-MM-ddZ, fails to parse and lands in the catch.
                    normalized = normalized.substring(0, 19);
                }
                java.time.OffsetDateTime startDt = java.time.OffsetDateTime.parse(
                        normalized.replace(" ", "T") + "Z");
                if (now.isBefore(startDt)) return false; // 未到期
            }

            // 检查结束日期
            if (StrUtil.isNotBlank(endStr)) {
                String normalized = endStr.replace("Z", "").replace("T", " ");
                if (normalized.length() >= 19) {
                    normalized = normalized.substring(0, 19);
                }
                java.time.OffsetDateTime endDt = java.time.OffsetDateTime.parse(
                        normalized.replace(" ", "T") + "Z");
                if (now.isAfter(endDt)) return false; // 已到期
            }

            // 两者都为空 → 视为在有效期内
            return true;
        } catch (Exception e) {
            // A parse failure on either date makes the whole check true, so malformed dates give
            // active quotas when the other conditions hold.
            return true; // 解析失败默认生效
        }
    }

    /**
     * 根据 scope.modify 变更结果，同步删除旧员工额度、为新员工创建额度
     * 差量结果由调用方通过 addEmpIds/deleteEmpIds 传入
     */
    private void syncModifyQuotasByScope(String institutionId, String enterpriseId,
                                          String adapterType, List<String> addEmpIds,
                                          List<String> deleteEmpIds,
                                          ExpenseInstitutionEntity inst) {
        // ── 删除已移除的员工额度 ──
        if (deleteEmpIds != null && !deleteEmpIds.isEmpty()) {
            // Removes only the quotas of employees in the delete difference, and only for this
            // institution; the same employees' quotas under other institutions stay.
            int deleted = quotaMapper.delete(new LambdaQueryWrapper<QuotaEntity>()
                    .eq(QuotaEntity::getInstitutionId, institutionId)
                    .in(QuotaEntity::getEmployeeId, deleteEmpIds));
            log.info("删除已移除员工额度: count={}", deleted);
        }

        // ── 为新增员工创建额度（exists 为空即新增）──
        if (addEmpIds != null && !addEmpIds.isEmpty()) {
            // Same activation rule as createInstitutionQuotas, but read from the stored
            // institution: its grant mode, its amount and its OffsetDateTime dates.
            boolean isActive = "period".equals(inst.getGrantMode())
                    && inst.getAmount() != null
                    && inst.getAmount().compareTo(BigDecimal.ZERO) > 0
                    && computeIsInPeriodForEntity(inst);
            BigDecimal total;
            BigDecimal available;
            String status;
            if (isActive) {
                total = inst.getAmount() != null ? inst.getAmount() : BigDecimal.ZERO;
                available = total;
                status = QuotaStatus.QUOTA_ACTIVE.getValue();
            } else {
                total = BigDecimal.ZERO;
                available = BigDecimal.ZERO;
                status = QuotaStatus.QUOTA_PENDING.getValue();
            }
            int created = 0;
            // The HashSet drops duplicate ids but not their order guarantee; each id is still
            // checked against existing quotas before insert, as in createInstitutionQuotas.
            for (String empId : new HashSet<>(addEmpIds)) {
                Long exists = quotaMapper.selectCount(new LambdaQueryWrapper<QuotaEntity>()
                        .eq(QuotaEntity::getEmployeeId, empId)
                        .eq(QuotaEntity::getInstitutionId, institutionId));
                if (exists != null && exists > 0) continue;
                QuotaEntity quota = new QuotaEntity();
                quota.setEmployeeId(empId);
                quota.setInstitutionId(institutionId);
                quota.setOutBizNo("inst_" + institutionId + "_" + empId);
                quota.setQuotaId(UUID.randomUUID().toString().replace("-", ""));
                quota.setTotalAmount(total);
                quota.setAvailableAmount(available);
                quota.setStatus(status);
                quota.setEnterpriseId(enterpriseId);
                quotaMapper.insert(quota);
                created++;
            }
            if (created > 0) {
                log.info("新增员工额度: count={}, isActive={}, status={}", created, isActive, status);
            }
        }
    }

    /** 判断制度当前是否在生效期内（基于实体对象） */
    private static boolean computeIsInPeriodForEntity(ExpenseInstitutionEntity inst) {
        // Both bounds are optional and inclusive, and a null date places no limit on that side, so
        // an institution with neither date is always in period.
        java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
        if (inst.getEffectiveStartDate() != null && now.isBefore(inst.getEffectiveStartDate()))
            return false;
        if (inst.getEffectiveEndDate() != null && now.isAfter(inst.getEffectiveEndDate()))
            return false;
        return true;
    }

    /** 解析部门ID字符串（逗号分隔或JSON数组） */
    private static Set<String> parseDepartmentIds(String departmentIdsStr) {
        // For example, the JSON ["d1","d2"] gives {d1,d2}, and "d1, d2,," also gives {d1,d2} after
        // trimming and dropping blanks. A string starting with "[" that is not valid JSON falls
        // through to the comma split, and blank input gives an empty immutable set.
        if (CharSequenceUtil.isBlank(departmentIdsStr)) return Set.of();
        if (departmentIdsStr.startsWith("[")) {
            try {
                return new HashSet<>(new com.fasterxml.jackson.databind.ObjectMapper()
                        .readValue(departmentIdsStr, new TypeReference<List<String>>() {}));
            } catch (Exception ignore) {}
        }
        return Arrays.stream(departmentIdsStr.split(","))
                .map(String::trim)
                .filter(CharSequenceUtil::isNotBlank)
                .collect(Collectors.toSet());
    }
}
