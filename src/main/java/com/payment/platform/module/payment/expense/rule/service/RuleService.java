/*
 * Manages expense usage rules in two ways: local CRUD over ExpenseRuleEntity rows, and Alipay
 * expense-rule create, modify and delete calls that also update the same table. Local paths find
 * rows by ruleId and keep amount limits, validity dates, merchant, week days and time ranges as
 * one JSON map in conditionInfo. toVO parses that map back into typed RuleVO fields for every
 * read. Remote paths build SDK models from loose string maps and run them with the client from
 * alipayClientFactory. Any non-success response becomes BusinessException(400), and only after
 * success is a local row inserted, updated or deleted, matched by outBizNo for modify and delete.
 */
package com.payment.platform.module.payment.expense.rule.service;

import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionExpenseruleCreateModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionExpenseruleDeleteModel;
import com.alipay.api.domain.AlipayEbppInvoiceInstitutionExpenseruleModifyModel;
import com.alipay.api.domain.StandardConditionInfo;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionExpenseruleCreateRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionExpenseruleDeleteRequest;
import com.alipay.api.request.AlipayEbppInvoiceInstitutionExpenseruleModifyRequest;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionExpenseruleCreateResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionExpenseruleDeleteResponse;
import com.alipay.api.response.AlipayEbppInvoiceInstitutionExpenseruleModifyResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.rule.dto.RuleCreateDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleQueryDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleUpdateDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 使用规则 Service
 * 通过 conditionInfo JSON 字段存储高级条件
 * 支持本地 CRUD + 支付宝远程同步（create/modify/delete）
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RuleService {

    private final ExpenseRuleMapper ruleMapper;
    /**
     * Serializes conditionInfo in toEntity and toJson, parses it in toVO and parseConditionInfo,
     * and converts the untyped lists toVO reads back.
     */
    private final ObjectMapper objectMapper;
    private final AlipayClientFactory alipayClientFactory;

    /**
     * Shared by toVO and parseConditionInfo, so stored JSON is always read as an untyped key/value
     * map before any field is typed.
     */
    private static final TypeReference<Map<String, Object>> CONDITION_MAP_TYPE =
            new TypeReference<Map<String, Object>>() {};
    private static final TypeReference<List<Integer>> WEEK_DAYS_TYPE =
            new TypeReference<List<Integer>>() {};
    private static final TypeReference<List<RuleVO.TimeRangeVO>> TIME_RANGES_TYPE =
            new TypeReference<List<RuleVO.TimeRangeVO>>() {};

    // ====== 本地 CRUD ======

    /** 使用规则详情 */
    public RuleVO getDetail(String ruleId) {
        // Throws BusinessException(404) when no row has this ruleId, so callers never receive a
        // null view.
        ExpenseRuleEntity e = findByRuleId(ruleId);
        return toVO(e);
    }

    /** 使用规则分页查询 */
    public PageResult<RuleVO> getPage(int pageNo, int pageSize, RuleQueryDTO query) {
        // A null query gives an unfiltered wrapper; newest rules come first by createdTime.
        LambdaQueryWrapper<ExpenseRuleEntity> w = buildQuery(query);
        w.orderByDesc(PaymentBaseEntity::getCreatedTime);

        Page<ExpenseRuleEntity> page = new Page<>(pageNo, pageSize);
        Page<ExpenseRuleEntity> result = ruleMapper.selectPage(page, w);

        // The total comes from the page result, while each record goes through toVO, so one row
        // with unparseable conditionInfo makes the whole page throw.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    /** 创建使用规则 */
    @Transactional
    public RuleVO create(RuleCreateDTO dto) {
        // The entity carries conditionInfo and singleLimit but no status or enterpriseId; those
        // stay unset for locally created rules.
        ExpenseRuleEntity e = toEntity(dto);
        e.setOutBizNo(generateOutBizNo());
        // ruleId reuses the generated outBizNo, so getDetail, update and delete can find this row
        // by the value returned as both outBizNo and ruleId.
        e.setRuleId(e.getOutBizNo());
        ruleMapper.insert(e);
        // Re-read by id after insert so the returned view shows the stored row, including columns
        // this method never sets, such as createdTime.
        return toVO(ruleMapper.selectById(e.getId()));
    }

    /**
     * 更新使用规则（部分字段，高级条件支持 merge）
     * 读取 DB 现有 conditionInfo → 只更新 DTO 中非 null 的字段 → 写回 DB
     */
    @Transactional
    public RuleVO update(String ruleId, RuleUpdateDTO dto) {
        // Missing rules fail here with 404 before any field is changed.
        ExpenseRuleEntity exist = findByRuleId(ruleId);

        // 基本字段（非 null 才覆盖）
        if (dto.getInstitutionId() != null) exist.setInstitutionId(dto.getInstitutionId());
        if (dto.getName() != null) exist.setStandardName(dto.getName());
        if (dto.getDescription() != null) exist.setStandardDesc(dto.getDescription());

        // Blank or unparseable stored JSON gives an empty map here, so the write below keeps only
        // the fields this DTO supplies.
        Map<String, Object> cond = parseConditionInfo(exist.getConditionInfo());

        // 只覆盖 DTO 中非 null 的条件字段
        mergeConditionField(cond, "max_amount", dto.getMaxAmount());
        mergeConditionField(cond, "max_day_amount", dto.getMaxDayAmount());
        mergeConditionField(cond, "max_month_amount", dto.getMaxMonthAmount());
        mergeConditionField(cond, "min_amount", dto.getMinAmount());

        // A null DTO field keeps the stored value, so this update cannot clear a condition;
        // week_days and time_ranges replace the whole stored list.
        if (dto.getValidFrom() != null) cond.put("valid_from", dto.getValidFrom());
        if (dto.getValidTo() != null) cond.put("valid_to", dto.getValidTo());
        if (dto.getMerchantPid() != null) cond.put("merchant_pid", dto.getMerchantPid());
        if (dto.getWeekDays() != null) cond.put("week_days", dto.getWeekDays());
        if (dto.getTimeRanges() != null) cond.put("time_ranges", dto.getTimeRanges());

        // toJson writes "{}" if serialization fails.
        exist.setConditionInfo(toJson(cond));
        // singleLimit follows max_amount only when a new max amount is given; toVO falls back to
        // it when the JSON has no max_amount.
        if (dto.getMaxAmount() != null) exist.setSingleLimit(dto.getMaxAmount());

        ruleMapper.updateById(exist);
        return toVO(ruleMapper.selectById(exist.getId()));
    }

    /** 合并字段到 condition：DTO 中非 null 才覆盖 */
    private void mergeConditionField(Map<String, Object> cond, String key, Object val) {
        if (val != null) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is stored as "1000".
            // Non-BigDecimal values are stored unchanged.
            cond.put(key, val instanceof BigDecimal ? ((BigDecimal) val).toPlainString() : val);
        }
    }

    /** 删除使用规则 */
    @Transactional
    public void delete(String ruleId) {
        ExpenseRuleEntity exist = findByRuleId(ruleId);
        // Removes only the local row; no Alipay call is made for rules deleted this way.
        ruleMapper.deleteById(exist.getId());
    }

    // ====== 支付宝远程同步（expense.rule.* 接口） ======

    /**
     * 创建使用规则 — 同时调用支付宝 API + 保存到本地 DB
     *
     * @param body 请求参数
     *             institution_id, enterprise_id, standard_name, standard_desc, standard_condition_info_list,
     *             expense_type_sub_category, open_rule_id, payment_policy, consume_mode, outer_source_id
     * @return { "standard_id": "" }
     */
    public Map<String, Object> createExpense(Map<String, Object> body) {
        // Not transactional: the Alipay call runs first and the local insert only after a success
        // response. Body values are cast to String or List, so another type throws
        // ClassCastException, which the catch below does not handle.
        try {
            AlipayEbppInvoiceInstitutionExpenseruleCreateModel model =
                    new AlipayEbppInvoiceInstitutionExpenseruleCreateModel();

            model.setInstitutionId((String) body.get("institution_id"));
            model.setEnterpriseId((String) body.get("enterprise_id"));
            model.setStandardName((String) body.get("standard_name"));
            // Absent sub-category becomes "DEFAULT", both here and in the local row below.
            model.setExpenseTypeSubCategory((String) body.getOrDefault("expense_type_sub_category", "DEFAULT"));
            // getOrDefault only fills a missing key: a present key with a null value yields null.
            // The generated value uses the same 32-hex-character form as generateOutBizNo.
            String outerSourceId = (String) body.getOrDefault("outer_source_id",
                    UUID.randomUUID().toString().replace("-", ""));
            model.setOuterSourceId(outerSourceId);

            // 构建 standard_condition_info_list
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) body.get("standard_condition_info_list");
            // A null or empty condition list leaves the model's list unset rather than sending an
            // empty one.
            if (conditionList != null && !conditionList.isEmpty()) {
                List<StandardConditionInfo> conditions = new ArrayList<>();
                for (Map<String, Object> cond : conditionList) {
                    StandardConditionInfo c = new StandardConditionInfo();
                    c.setRuleFactor((String) cond.get("rule_factor"));
                    c.setRuleValue((String) cond.get("rule_value"));
                    // rule_operator and rule_name are set only when the key exists; rule_factor
                    // and rule_value are always copied, even as null.
                    if (cond.containsKey("rule_operator"))
                        c.setRuleOperator((String) cond.get("rule_operator"));
                    if (cond.containsKey("rule_name"))
                        c.setRuleName((String) cond.get("rule_name"));
                    conditions.add(c);
                }
                model.setStandardConditionInfoList(conditions);
            }

            // The optional top-level fields follow the same rule: present keys only.
            if (body.containsKey("open_rule_id"))
                model.setOpenRuleId((String) body.get("open_rule_id"));
            if (body.containsKey("payment_policy"))
                model.setPaymentPolicy((String) body.get("payment_policy"));
            if (body.containsKey("consume_mode"))
                model.setConsumeMode((String) body.get("consume_mode"));

            AlipayEbppInvoiceInstitutionExpenseruleCreateRequest request =
                    new AlipayEbppInvoiceInstitutionExpenseruleCreateRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceInstitutionExpenseruleCreateResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);
            // subMsg is preferred in the error text; msg is used only when subMsg is null.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "创建使用规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // 保存到本地数据库
            String standardId = response.getStandardId() != null ? response.getStandardId() : "";
            // The local row keeps outerSourceId as outBizNo, which modifyExpense and deleteExpense
            // later match on. No conditionInfo or singleLimit is written, so toVO shows null
            // limits for these rules.
            ExpenseRuleEntity ruleEntity = new ExpenseRuleEntity();
            ruleEntity.setInstitutionId((String) body.get("institution_id"));
            ruleEntity.setRuleId(standardId);
            ruleEntity.setOutBizNo(outerSourceId);
            ruleEntity.setStandardName((String) body.get("standard_name"));
            ruleEntity.setStandardDesc((String) body.get("standard_desc"));
            ruleEntity.setExpenseTypeSubCategory((String) body.getOrDefault("expense_type_sub_category", "DEFAULT"));
            ruleEntity.setStatus("RULE_ACTIVE");
            ruleEntity.setEnterpriseId((String) body.get("enterprise_id"));
            ruleMapper.insert(ruleEntity);
            log.info("使用规则本地DB已保存: ruleId={}, outBizNo={}", standardId, outerSourceId);

            // Map.of returns an immutable map.
            return Map.of("standard_id", standardId);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝创建使用规则异常: " + e.getMessage());
        }
    }

    /**
     * 修改使用规则 — 调用支付宝 API + 同步更新本地 DB
     *
     * @param outBizNo 商户外部流水号（本地标识）
     * @param body     请求参数
     *                 institution_id, standard_id, enterprise_id, action,
     *                 standard_name, standard_desc, open_rule_id, payment_policy, consume_mode
     * @return { "success": 支付宝返回的结果 }
     */
    public Map<String, Object> modifyExpense(String outBizNo, Map<String, Object> body) {
        try {
            AlipayEbppInvoiceInstitutionExpenseruleModifyModel model =
                    new AlipayEbppInvoiceInstitutionExpenseruleModifyModel();

            model.setInstitutionId((String) body.get("institution_id"));
            model.setStandardId((String) body.get("standard_id"));
            model.setEnterpriseId((String) body.get("enterprise_id"));
            // Without an action key the request defaults to MODIFY_BASIC_INFO.
            model.setAction((String) body.getOrDefault("action", "MODIFY_BASIC_INFO"));

            // Optional fields are sent only when their keys exist, so a key mapped to null sends
            // null, while an absent key leaves the field unset.
            if (body.containsKey("standard_name"))
                model.setStandardName((String) body.get("standard_name"));
            if (body.containsKey("standard_desc"))
                model.setStandardDesc((String) body.get("standard_desc"));
            if (body.containsKey("open_rule_id"))
                model.setOpenRuleId((String) body.get("open_rule_id"));
            if (body.containsKey("payment_policy"))
                model.setPaymentPolicy((String) body.get("payment_policy"));
            if (body.containsKey("consume_mode"))
                model.setConsumeMode((String) body.get("consume_mode"));

            AlipayEbppInvoiceInstitutionExpenseruleModifyRequest request =
                    new AlipayEbppInvoiceInstitutionExpenseruleModifyRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceInstitutionExpenseruleModifyResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);
            if (!response.isSuccess()) {
                throw new BusinessException(400, "修改使用规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // 同步更新本地 DB（根据 outBizNo 查找）
            ExpenseRuleEntity existingLocal = ruleMapper.selectOne(new LambdaQueryWrapper<ExpenseRuleEntity>()
                    .eq(ExpenseRuleEntity::getOutBizNo, outBizNo));
            if (existingLocal != null) {
                // Only name and description are copied locally; open_rule_id, payment_policy,
                // consume_mode and action change only on Alipay.
                if (body.containsKey("standard_name"))
                    existingLocal.setStandardName((String) body.get("standard_name"));
                if (body.containsKey("standard_desc"))
                    existingLocal.setStandardDesc((String) body.get("standard_desc"));
                ruleMapper.updateById(existingLocal);
                log.info("使用规则本地DB已更新: outBizNo={}", outBizNo);
            }

            // A null result from Alipay is reported as false.
            return Map.of("success", response.getResult() != null ? response.getResult() : false);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝修改使用规则异常: " + e.getMessage());
        }
    }

    /**
     * 删除使用规则 — 调用支付宝 API + 同步删除本地 DB
     *
     * @param outBizNo 商户外部流水号（本地标识）
     * @param body     请求参数
     *                 enterprise_id, institution_id, standard_id_list
     * @return { "success": true }
     */
    public Map<String, Object> deleteExpense(String outBizNo, Map<String, Object> body) {
        try {
            AlipayEbppInvoiceInstitutionExpenseruleDeleteModel model =
                    new AlipayEbppInvoiceInstitutionExpenseruleDeleteModel();

            model.setEnterpriseId((String) body.get("enterprise_id"));
            model.setInstitutionId((String) body.get("institution_id"));

            @SuppressWarnings("unchecked")
            List<String> standardIdList = (List<String>) body.get("standard_id_list");
            // Without standard_id_list the model's id list is left unset.
            if (standardIdList != null) {
                model.setStandardIdList(standardIdList);
            }

            AlipayEbppInvoiceInstitutionExpenseruleDeleteRequest request =
                    new AlipayEbppInvoiceInstitutionExpenseruleDeleteRequest();
            request.setBizModel(model);

            AlipayEbppInvoiceInstitutionExpenseruleDeleteResponse response =
                    alipayClientFactory.getClient((String) null).execute(request);
            if (!response.isSuccess()) {
                throw new BusinessException(400, "删除使用规则失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // 同步删除本地 DB（根据 outBizNo 查找）
            ExpenseRuleEntity existingLocal = ruleMapper.selectOne(new LambdaQueryWrapper<ExpenseRuleEntity>()
                    .eq(ExpenseRuleEntity::getOutBizNo, outBizNo));
            if (existingLocal != null) {
                ruleMapper.deleteById(existingLocal.getId());
                log.info("使用规则本地DB已删除: outBizNo={}", outBizNo);
            }

            // Reached only after Alipay reports success, whether or not a local row existed.
            return Map.of("success", true);

        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝删除使用规则异常: " + e.getMessage());
        }
    }

    // ====== Internal ======

    private ExpenseRuleEntity findByRuleId(String ruleId) {
        LambdaQueryWrapper<ExpenseRuleEntity> w = new LambdaQueryWrapper<>();
        w.eq(ExpenseRuleEntity::getRuleId, ruleId);
        // selectOne expects ruleId to match at most one row.
        ExpenseRuleEntity e = ruleMapper.selectOne(w);
        if (e == null) throw new BusinessException(404, "使用规则不存在");
        return e;
    }

    private LambdaQueryWrapper<ExpenseRuleEntity> buildQuery(RuleQueryDTO q) {
        LambdaQueryWrapper<ExpenseRuleEntity> w = new LambdaQueryWrapper<>();
        // Each filter is applied only for a non-blank value; a null query adds no conditions at
        // all.
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getInstitutionId()))
            w.eq(ExpenseRuleEntity::getInstitutionId, q.getInstitutionId());
        if (StrUtil.isNotBlank(q.getEnterpriseId()))
            w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, q.getEnterpriseId());
        if (StrUtil.isNotBlank(q.getName()))
            w.like(ExpenseRuleEntity::getStandardName, q.getName());
        return w;
    }

    private String generateOutBizNo() {
        // A random UUID without dashes, 32 hex characters, used as both outBizNo and ruleId by
        // create.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private ExpenseRuleEntity toEntity(RuleCreateDTO dto) {
        ExpenseRuleEntity e = new ExpenseRuleEntity();
        e.setInstitutionId(dto.getInstitutionId());
        e.setStandardName(dto.getName());
        e.setStandardDesc(dto.getDescription());
        // singleLimit duplicates maxAmount, so it stays available as a fallback even if the JSON
        // loses max_amount.
        e.setSingleLimit(dto.getMaxAmount());

        // 构建 conditionInfo JSON
        Map<String, Object> cond = new LinkedHashMap<>();
        putIfNotNull(cond, "max_amount", dto.getMaxAmount());
        putIfNotNull(cond, "max_day_amount", dto.getMaxDayAmount());
        putIfNotNull(cond, "max_month_amount", dto.getMaxMonthAmount());
        putIfNotNull(cond, "min_amount", dto.getMinAmount());
        putIfNotNull(cond, "valid_from", dto.getValidFrom());
        putIfNotNull(cond, "valid_to", dto.getValidTo());
        putIfNotNull(cond, "merchant_pid", dto.getMerchantPid());
        if (dto.getWeekDays() != null) cond.put("week_days", dto.getWeekDays());
        // Time ranges are stored as start_time/end_time maps; week days are stored as given.
        if (dto.getTimeRanges() != null) cond.put("time_ranges", toTimeRangeMaps(dto.getTimeRanges()));

        try {
            // A serialization failure throws before create reaches insert, so no row is written.
            e.setConditionInfo(objectMapper.writeValueAsString(cond));
        } catch (Exception ex) {
            throw new RuntimeException("序列化规则条件失败", ex);
        }
        return e;
    }

    private RuleVO toVO(ExpenseRuleEntity e) {
        RuleVO vo = new RuleVO();
        vo.setId(e.getId());
        vo.setOutBizNo(e.getOutBizNo());
        vo.setInstitutionId(e.getInstitutionId());
        vo.setRuleId(e.getRuleId());
        vo.setName(e.getStandardName());
        vo.setDescription(e.getStandardDesc());
        vo.setStatus(e.getStatus());
        vo.setEnterpriseId(e.getEnterpriseId());
        vo.setCreatedTime(e.getCreatedTime());
        vo.setUpdatedTime(e.getUpdatedTime());
        vo.setTenantId(e.getTenantId());

        // 从 conditionInfo JSON 反序列化
        if (StrUtil.isNotBlank(e.getConditionInfo())) {
            try {
                Map<String, Object> cond = objectMapper.readValue(e.getConditionInfo(), CONDITION_MAP_TYPE);
                vo.setMaxAmount(getBigDecimal(cond, "max_amount"));
                vo.setMaxDayAmount(getBigDecimal(cond, "max_day_amount"));
                vo.setMaxMonthAmount(getBigDecimal(cond, "max_month_amount"));
                vo.setMinAmount(getBigDecimal(cond, "min_amount"));
                vo.setValidFrom(getString(cond, "valid_from"));
                vo.setValidTo(getString(cond, "valid_to"));
                vo.setMerchantPid(getString(cond, "merchant_pid"));

                // convertValue turns the untyped JSON lists into typed lists; values that are not
                // lists are ignored, not rejected.
                Object wd = cond.get("week_days");
                if (wd instanceof List) {
                    vo.setWeekDays(objectMapper.convertValue(wd, WEEK_DAYS_TYPE));
                }
                Object tr = cond.get("time_ranges");
                if (tr instanceof List) {
                    vo.setTimeRanges(objectMapper.convertValue(tr, TIME_RANGES_TYPE));
                }
            } catch (Exception ex) {
                throw new RuntimeException("反序列化规则条件失败", ex);
            }
        }

        // singleLimit 作为 maxAmount 的兜底
        if (vo.getMaxAmount() == null && e.getSingleLimit() != null) {
            vo.setMaxAmount(e.getSingleLimit());
        }
        return vo;
    }

    // ====== Helpers ======

    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        // Skipping nulls keeps absent fields out of the JSON, and toVO then reads them back as
        // null.
        if (value != null) map.put(key, value);
    }

    /**
     * Reads both storage forms: the string "12.50" written by update becomes 12.50, and a parsed
     * number goes through toString. A non-numeric value throws NumberFormatException, which toVO
     * wraps.
     */
    private BigDecimal getBigDecimal(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val == null) return null;
        if (val instanceof BigDecimal) return (BigDecimal) val;
        return new BigDecimal(val.toString());
    }

    private String getString(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Any stored value is returned as its toString form; a missing key gives null.
        return val != null ? val.toString() : null;
    }

    private List<Map<String, String>> toTimeRangeMaps(List<RuleCreateDTO.TimeRangeDTO> ranges) {
        // Each range becomes an ordered map with start_time before end_time; null times are kept
        // as null entries.
        return ranges.stream().map(r -> {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("start_time", r.getStartTime());
            m.put("end_time", r.getEndTime());
            return m;
        }).collect(Collectors.toList());
    }

    private Map<String, Object> parseConditionInfo(String json) {
        // Blank input and parse errors both give an empty map, which makes update start from
        // scratch instead of failing.
        if (StrUtil.isBlank(json)) return new LinkedHashMap<>();
        try {
            return objectMapper.readValue(json, CONDITION_MAP_TYPE);
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private String toJson(Object obj) {
        try {
            // Returns "{}" on failure, so update always writes some JSON to conditionInfo.
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            return "{}";
        }
    }
}
