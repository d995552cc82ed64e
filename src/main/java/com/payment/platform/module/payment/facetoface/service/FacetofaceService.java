/*
 * Manages face-to-face payment agent applications, keeping one local order row per application and
 * driving the Alipay open-agent API for it. apply runs three remote calls in a fixed order (create
 * transaction, submit face-to-face signing, confirm transaction), threads the returned batch
 * number through them, and only then inserts a row or reuses the enterprise's newest CLOSED row.
 * queryStatus later reads the remote state by that batch number, maps it onto the local status and
 * sets nextQueryTime, which getPendingOrders filters on to find rows that are due for polling.
 * update changes a row by hand, checking status changes against the transition table, while the
 * read methods copy entities into view objects by matching property names.
 */
package com.payment.platform.module.payment.facetoface.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayOpenAgentConfirmModel;
import com.alipay.api.domain.AlipayOpenAgentCreateModel;
import com.alipay.api.domain.AlipayOpenAgentOrderQueryModel;
import com.alipay.api.domain.ContactModel;
import com.alipay.api.request.AlipayOpenAgentConfirmRequest;
import com.alipay.api.request.AlipayOpenAgentCreateRequest;
import com.alipay.api.request.AlipayOpenAgentFacetofaceSignRequest;
import com.alipay.api.request.AlipayOpenAgentOrderQueryRequest;
import com.alipay.api.response.AlipayOpenAgentConfirmResponse;
import com.alipay.api.response.AlipayOpenAgentCreateResponse;
import com.alipay.api.response.AlipayOpenAgentFacetofaceSignResponse;
import com.alipay.api.response.AlipayOpenAgentOrderQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderCreateDTO;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderQueryDTO;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderUpdateDTO;
import com.payment.platform.module.payment.facetoface.dto.F2fOrderVO;
import com.payment.platform.module.payment.facetoface.entity.FacetofaceOrderEntity;
import com.payment.platform.module.payment.facetoface.enums.FacetofaceOrderStatus;
import com.payment.platform.module.payment.facetoface.mapper.FacetofaceOrderMapper;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state of its own; Lombok builds the constructor from the two final fields, and
 * every database and remote access goes through them.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class FacetofaceService {

    /**
     * Sole persistence path: every read and write of order rows in this class goes through this
     * mapper.
     */
    private final FacetofaceOrderMapper mapper;
    /**
     * Resolves the Alipay client for an enterpriseId, so each remote call runs with the client of
     * the enterprise that owns the order.
     */
    private final AlipayClientFactory alipayClientFactory;

    /** 合法状态流转 */
    private static final Map<String, Set<String>> ALLOWED_TRANSITIONS = Map.of(
            FacetofaceOrderStatus.INIT.getValue(), Set.of(FacetofaceOrderStatus.SUBMITTED.getValue()),
            FacetofaceOrderStatus.SUBMITTED.getValue(), Set.of(
                    FacetofaceOrderStatus.MERCHANT_AUDITING.getValue(),
                    FacetofaceOrderStatus.MERCHANT_CONFIRM.getValue(),
                    FacetofaceOrderStatus.CLOSED.getValue()
            ),
            FacetofaceOrderStatus.MERCHANT_AUDITING.getValue(), Set.of(
                    FacetofaceOrderStatus.MERCHANT_CONFIRM.getValue(),
                    FacetofaceOrderStatus.CLOSED.getValue()
            ),
            FacetofaceOrderStatus.MERCHANT_CONFIRM.getValue(), Set.of(
                    FacetofaceOrderStatus.SUCCESS.getValue(),
                    FacetofaceOrderStatus.CLOSED.getValue()
            )
    );

    // ==================== CRUD 查询 ====================

    /**
     * 分页查询
     */
    public PageResult<F2fOrderVO> list(int pageNo, int pageSize, F2fOrderQueryDTO query) {
        // Filters come from buildQuery; newest rows, by descending id, come first on every page.
        LambdaQueryWrapper<FacetofaceOrderEntity> w = buildQuery(query);
        w.orderByDesc(FacetofaceOrderEntity::getId);
        Page<FacetofaceOrderEntity> page = new Page<>(pageNo, pageSize);
        Page<FacetofaceOrderEntity> result = mapper.selectPage(page, w);
        // Echoes the requested page number and size back with the total matched by the filter, and
        // copies each entity into a view object by matching property names.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream()
                        .map(e -> BeanUtil.copyProperties(e, F2fOrderVO.class))
                        .collect(Collectors.toList()));
    }

    /**
     * 根据ID查询详情
     */
    public F2fOrderVO detail(Long orderId) {
        // An unknown id surfaces as the 404 thrown by requireOrder rather than a null result.
        return BeanUtil.copyProperties(requireOrder(orderId), F2fOrderVO.class);
    }

    /**
     * 根据enterpriseId查询最新一条申请单
     */
    public F2fOrderVO getByEnterpriseId(String enterpriseId) {
        // Several rows can share an enterpriseId, so ordering by descending id with a raw LIMIT 1
        // picks the newest and keeps selectOne from seeing more than one row.
        FacetofaceOrderEntity e = mapper.selectOne(new LambdaQueryWrapper<FacetofaceOrderEntity>()
                .eq(FacetofaceOrderEntity::getEnterpriseId, enterpriseId)
                .orderByDesc(FacetofaceOrderEntity::getId)
                .last("LIMIT 1"));
        if (e == null) {
            throw new BusinessException(404, "未找到该企业的申请单");
        }
        return BeanUtil.copyProperties(e, F2fOrderVO.class);
    }

    /**
     * 批量查询多个 enterpriseId 的申请状态
     * 每个 enterpriseId 返回最新一条申请的 orderStatus，无记录返回 null
     */
    public Map<String, String> batchStatus(List<String> enterpriseIds) {
        // A LinkedHashMap keeps the caller's order of ids; a repeated id collapses to one key. One
        // query runs per id, an empty list gives an empty map, and a null list fails in the loop.
        Map<String, String> result = new LinkedHashMap<>();
        for (String eid : enterpriseIds) {
            FacetofaceOrderEntity e = mapper.selectOne(
                    new LambdaQueryWrapper<FacetofaceOrderEntity>()
                            .eq(FacetofaceOrderEntity::getEnterpriseId, eid)
                            .orderByDesc(FacetofaceOrderEntity::getId)
                            .last("LIMIT 1"));
            // A null value marks an enterprise with no row at all, as opposed to one whose newest
            // row has a status.
            result.put(eid, e != null ? e.getOrderStatus() : null);
        }
        return result;
    }

    // ==================== 申请 ====================

    /**
     * 申请当面付
     *
     * <p>一个 enterpriseId 同一时间只能有一个"活跃申请"（status != CLOSED），
     * 被拒绝(CLOSED)后允许重新注册，更新原记录为新申请。
     */
    @Transactional
    public F2fOrderVO apply(F2fOrderCreateDTO dto) {
        // 检查是否已有活跃的申请单（非 CLOSED 状态）
        FacetofaceOrderEntity active = mapper.selectOne(new LambdaQueryWrapper<FacetofaceOrderEntity>()
                .eq(FacetofaceOrderEntity::getEnterpriseId, dto.getEnterpriseId())
                .ne(FacetofaceOrderEntity::getOrderStatus, FacetofaceOrderStatus.CLOSED.getValue())
                .orderByDesc(FacetofaceOrderEntity::getId)
                .last("LIMIT 1"));
        // Any row not in CLOSED, including SUCCESS, blocks a new application for the same
        // enterprise.
        if (active != null) {
            throw new BusinessException(400, "该企业已有进行中的当面付申请");
        }

        // 查找是否有被拒绝的旧记录（用于更新）
        FacetofaceOrderEntity closedOrder = mapper.selectOne(new LambdaQueryWrapper<FacetofaceOrderEntity>()
                .eq(FacetofaceOrderEntity::getEnterpriseId, dto.getEnterpriseId())
                .eq(FacetofaceOrderEntity::getOrderStatus, FacetofaceOrderStatus.CLOSED.getValue())
                .orderByDesc(FacetofaceOrderEntity::getId)
                .last("LIMIT 1"));

        // No local row is written until all three remote steps succeed, so a failure at step 2 or
        // 3 leaves the database untouched while the remote transaction from step 1 already exists.
        try {
            // ==================== Step 1: 创建应用事务 ====================
            AlipayOpenAgentCreateModel createModel = new AlipayOpenAgentCreateModel();
            createModel.setAccount(dto.getAccount());

            ContactModel contactInfo = new ContactModel();
            contactInfo.setContactName(dto.getContactName());
            contactInfo.setContactMobile(dto.getContactMobile());
            // Email and order ticket are optional; blank values are left unset rather than sent as
            // empty strings.
            if (StrUtil.isNotBlank(dto.getContactEmail())) {
                contactInfo.setContactEmail(dto.getContactEmail());
            }
            createModel.setContactInfo(contactInfo);

            if (StrUtil.isNotBlank(dto.getOrderTicket())) {
                createModel.setOrderTicket(dto.getOrderTicket());
            }

            AlipayOpenAgentCreateRequest createRequest = new AlipayOpenAgentCreateRequest();
            createRequest.setBizModel(createModel);

            // Each step asks the factory again with the same enterpriseId, so all three requests
            // run under that enterprise's client.
            AlipayOpenAgentCreateResponse createResponse = alipayClientFactory.getClient(dto.getEnterpriseId())
                    .execute(createRequest);

            // The error text prefers the more specific subMsg and falls back to msg when it is
            // absent.
            if (!createResponse.isSuccess()) {
                throw new BusinessException(400, "创建应用事务失败: " +
                        (createResponse.getSubMsg() != null ? createResponse.getSubMsg() : createResponse.getMsg()));
            }
            String batchNo = createResponse.getBatchNo();
            // Steps 2 and 3 and the later status queries all key on this batch number, so a
            // success without one is treated as a failure.
            if (StrUtil.isBlank(batchNo)) {
                throw new BusinessException(400, "创建应用事务失败: 未返回 batch_no");
            }
            log.info("当面付代开通 - Step1 创建事务成功: batch_no={}, account={}", batchNo, dto.getAccount());

            // ==================== Step 2: 提交当面付签约 ====================
            AlipayOpenAgentFacetofaceSignRequest signRequest = new AlipayOpenAgentFacetofaceSignRequest();
            // The signing request carries its fields directly instead of through a biz model, and
            // the batch number ties it to the transaction created in step 1.
            signRequest.setBatchNo(batchNo);

            // Signing options are optional: a null flag or a blank rate is simply not sent.
            if (dto.getSignAndAuth() != null) {
                signRequest.setSignAndAuth(dto.getSignAndAuth());
            }
            if (StrUtil.isNotBlank(dto.getRate())) {
                signRequest.setRate(dto.getRate());
            }

            AlipayOpenAgentFacetofaceSignResponse signResponse = alipayClientFactory.getClient(dto.getEnterpriseId())
                    .execute(signRequest);

            if (!signResponse.isSuccess()) {
                throw new BusinessException(400, "提交当面付签约失败: " +
                        (signResponse.getSubMsg() != null ? signResponse.getSubMsg() : signResponse.getMsg()));
            }
            log.info("当面付代开通 - Step2 签约成功: batch_no={}", batchNo);

            // ==================== Step 3: 确认提交事务 ====================
            AlipayOpenAgentConfirmModel confirmModel = new AlipayOpenAgentConfirmModel();
            // Confirming the same batch number submits everything attached to it in steps 1 and 2.
            confirmModel.setBatchNo(batchNo);

            AlipayOpenAgentConfirmRequest confirmRequest = new AlipayOpenAgentConfirmRequest();
            confirmRequest.setBizModel(confirmModel);

            AlipayOpenAgentConfirmResponse confirmResponse = alipayClientFactory.getClient(dto.getEnterpriseId())
                    .execute(confirmRequest);

            if (!confirmResponse.isSuccess()) {
                throw new BusinessException(400, "确认提交事务失败: " +
                        (confirmResponse.getSubMsg() != null ? confirmResponse.getSubMsg() : confirmResponse.getMsg()));
            }
            log.info("当面付代开通 - Step3 确认事务成功: batch_no={}, order_no={}", batchNo, confirmResponse.getOrderNo());

            // ==================== 保存记录 ====================
            OffsetDateTime now = OffsetDateTime.now();

            // A rejected enterprise reuses its newest CLOSED row instead of inserting, so each
            // enterprise keeps at most one row per rejection cycle; copying skips "id" so the
            // update still targets that row, and query counters, the old reject reason, confirm
            // page and merchant PID are reset, as are the optional fields the new application omits.
            if (closedOrder != null) {
                // 更新被拒绝的旧记录
                BeanUtil.copyProperties(dto, closedOrder, "id");
                closedOrder.setOrderStatus(FacetofaceOrderStatus.SUBMITTED.getValue());
                closedOrder.setBatchNo(batchNo);
                closedOrder.setOrderNo(confirmResponse.getOrderNo());
                closedOrder.setAppAuthToken(confirmResponse.getAppAuthToken());
                closedOrder.setAppRefreshToken(confirmResponse.getAppRefreshToken());
                closedOrder.setAuthAppId(confirmResponse.getAuthAppId());
                closedOrder.setUserId(confirmResponse.getUserId());
                closedOrder.setOpenId(confirmResponse.getOpenId());
                closedOrder.setExpiresIn(confirmResponse.getExpiresIn());
                closedOrder.setReExpiresIn(confirmResponse.getReExpiresIn());
                // The first poll is due five minutes after submission; for example, a confirm at
                // 10:00 makes the row due at 10:05 for getPendingOrders.
                closedOrder.setNextQueryTime(now.plusMinutes(5));
                closedOrder.setQueryCount(0);
                closedOrder.setLastQueryTime(null);
                closedOrder.setRejectReason(null);
                closedOrder.setConfirmUrl(null);
                closedOrder.setMerchantPid(null);
                // updateById 不写 null 字段：上次查询时间、拒绝原因、确认链接、商户PID 与新申请未带的字段需显式置空
                mapper.update(closedOrder, new LambdaUpdateWrapper<FacetofaceOrderEntity>()
                        .eq(FacetofaceOrderEntity::getId, closedOrder.getId())
                        .set(FacetofaceOrderEntity::getLastQueryTime, null)
                        .set(FacetofaceOrderEntity::getRejectReason, null)
                        .set(FacetofaceOrderEntity::getConfirmUrl, null)
                        .set(FacetofaceOrderEntity::getMerchantPid, null)
                        .set(closedOrder.getContactEmail() == null, FacetofaceOrderEntity::getContactEmail, null)
                        .set(closedOrder.getOrderTicket() == null, FacetofaceOrderEntity::getOrderTicket, null)
                        .set(closedOrder.getRate() == null, FacetofaceOrderEntity::getRate, null)
                        .set(closedOrder.getRemark() == null, FacetofaceOrderEntity::getRemark, null)
                        .set(closedOrder.getSignAndAuth() == null, FacetofaceOrderEntity::getSignAndAuth, null));
                // The row is read back after the update so the caller sees what was stored,
                // including the columns the wrapper cleared.
                return BeanUtil.copyProperties(mapper.selectById(closedOrder.getId()), F2fOrderVO.class);
            }

            // Fresh enterprises, or those with no CLOSED row, get a new row built from the DTO by
            // matching property names.
            FacetofaceOrderEntity e = BeanUtil.copyProperties(dto, FacetofaceOrderEntity.class);
            e.setOrderStatus(FacetofaceOrderStatus.SUBMITTED.getValue());
            e.setBatchNo(batchNo);
            e.setOrderNo(confirmResponse.getOrderNo());
            e.setAppAuthToken(confirmResponse.getAppAuthToken());
            e.setAppRefreshToken(confirmResponse.getAppRefreshToken());
            e.setAuthAppId(confirmResponse.getAuthAppId());
            e.setUserId(confirmResponse.getUserId());
            e.setOpenId(confirmResponse.getOpenId());
            e.setExpiresIn(confirmResponse.getExpiresIn());
            e.setReExpiresIn(confirmResponse.getReExpiresIn());
            e.setNextQueryTime(now.plusMinutes(5));
            e.setQueryCount(0);
            // The id read on the next line is the one the insert assigns to the entity.
            mapper.insert(e);
            return BeanUtil.copyProperties(mapper.selectById(e.getId()), F2fOrderVO.class);

        } catch (AlipayApiException ex) {
            // Only SDK-level exceptions are wrapped here; the business errors thrown in the steps
            // above pass through unchanged.
            throw new BusinessException(400, "当面付代开通失败: " + ex.getMessage());
        }
    }

    // ==================== 查询 ====================

    /**
     * 查询当面付申请单状态（调用 alipay.open.agent.order.query）
     *
     * <p>查询申请单在支付宝侧的状态并回写本地记录，终态直接返回本地数据。
     */
    @Transactional
    public F2fOrderVO queryStatus(Long orderId) {
        // Unlike the polling filter, this method accepts any existing order, whatever its
        // nextQueryTime.
        FacetofaceOrderEntity e = requireOrder(orderId);
        // SUCCESS and CLOSED rows return their local data without any remote call.
        if (isTerminal(e.getOrderStatus())) {
            return BeanUtil.copyProperties(e, F2fOrderVO.class);
        }

        // A row with no batch number, such as one set up outside apply, cannot be looked up
        // remotely.
        if (StrUtil.isBlank(e.getBatchNo())) {
            throw new BusinessException(400, "申请单无事务编号，无法查询");
        }

        try {
            // 调用 alipay.open.agent.order.query 查询申请单状态
            AlipayOpenAgentOrderQueryModel queryModel = new AlipayOpenAgentOrderQueryModel();
            queryModel.setBatchNo(e.getBatchNo());

            AlipayOpenAgentOrderQueryRequest queryRequest = new AlipayOpenAgentOrderQueryRequest();
            queryRequest.setBizModel(queryModel);

            AlipayOpenAgentOrderQueryResponse queryResponse = alipayClientFactory.getClient(e.getEnterpriseId())
                    .execute(queryRequest);

            if (queryResponse.isSuccess()) {
                OffsetDateTime now = OffsetDateTime.now();

                // 回写业务字段
                if (StrUtil.isNotBlank(queryResponse.getOrderNo())) {
                    e.setOrderNo(queryResponse.getOrderNo());
                }
                if (StrUtil.isNotBlank(queryResponse.getConfirmUrl())) {
                    e.setConfirmUrl(queryResponse.getConfirmUrl());
                }
                if (StrUtil.isNotBlank(queryResponse.getMerchantPid())) {
                    e.setMerchantPid(queryResponse.getMerchantPid());
                }
                if (StrUtil.isNotBlank(queryResponse.getRejectReason())) {
                    e.setRejectReason(queryResponse.getRejectReason());
                }

                // A null remote status skips the mapping, so only the query time and counter
                // change while nextQueryTime keeps its old value.
                String alipayStatus = queryResponse.getOrderStatus();
                if (alipayStatus != null) {
                    // 支付宝状态 → 本地状态映射
                    // alipay.open.agent.order.query 返回值：
                    //   MERCHANT_INFO_HOLD              → 待提交商户资料
                    //   MERCHANT_CONFIRM                → 待商户确认签约中
                    //   MERCHANT_AUDITING                → 签约审核中
                    //   MERCHANT_APPLY_ORDER_CANCELED   → 商户申请单已取消
                    //   MERCHANT_CONFIRM_SUCCESS        → 商户签约成功
                    //   MERCHANT_CONFIRM_TIME_OUT       → 商户签约超时
                    switch (alipayStatus) {
                        // Remote statuses are written straight to the local row without the
                        // transition table that update enforces.
                        case "MERCHANT_CONFIRM":
                            // 待商户确认签约中：4小时后再查询
                            e.setOrderStatus(FacetofaceOrderStatus.MERCHANT_CONFIRM.getValue());
                            // Next poll in four hours; a query at 10:00 makes the row due again at
                            // 14:00.
                            e.setNextQueryTime(now.plusHours(4));
                            break;
                        case "MERCHANT_AUDITING":
                            // 签约审核中：4小时查询一次
                            e.setOrderStatus(FacetofaceOrderStatus.MERCHANT_AUDITING.getValue());
                            e.setNextQueryTime(now.plusHours(4));
                            break;
                        case "MERCHANT_CONFIRM_SUCCESS":
                            // 签约成功：终态，更新为 SUCCESS 并清除定时查询
                            e.setOrderStatus(FacetofaceOrderStatus.SUCCESS.getValue());
                            // With no next query time the row can no longer match
                            // getPendingOrders' time filter.
                            e.setNextQueryTime(null);
                            break;
                        case "MERCHANT_APPLY_ORDER_CANCELED":
                        // Cancellation and timeout both fall through to the same CLOSED handling.
                        case "MERCHANT_CONFIRM_TIME_OUT":
                            // 申请单已取消 / 签约超时：终态，更新为 CLOSED 并清除定时查询
                            e.setOrderStatus(FacetofaceOrderStatus.CLOSED.getValue());
                            e.setNextQueryTime(null);
                            break;
                        // Information-hold and any unrecognised status keep the local status and
                        // only push the next poll four hours out.
                        case "MERCHANT_INFO_HOLD":
                        default:
                            // 其他状态：本地状态不变，持续查询
                            e.setNextQueryTime(now.plusHours(4));
                            break;
                    }
                    log.info("当面付申请单状态更新: batch_no={}, alipay_status={}, local_status={}",
                            e.getBatchNo(), alipayStatus, e.getOrderStatus());
                }

                // 更新查询相关字段
                e.setLastQueryTime(now);
                // A null counter starts at 1; otherwise it is incremented, for example 3 becomes
                // 4.
                e.setQueryCount(e.getQueryCount() != null ? e.getQueryCount() + 1 : 1);
                mapper.updateById(e);
            } else {
                // A failed response writes nothing, so the query time, counter and next query time
                // stay as they were.
                log.warn("查询当面付申请单失败: batch_no={}, code={}, msg={}",
                        e.getBatchNo(), queryResponse.getCode(), queryResponse.getSubMsg());
            }

        } catch (AlipayApiException ex) {
            // SDK exceptions are only logged; the caller still gets the stored data below instead
            // of an error.
            log.error("查询当面付申请单异常: batch_no={}, error={}", e.getBatchNo(), ex.getMessage());
        }

        // Re-reading returns the row as stored rather than the in-memory entity.
        return BeanUtil.copyProperties(mapper.selectById(e.getId()), F2fOrderVO.class);
    }

    // ==================== 更新 ====================

    /**
     * 更新当面付申请（含状态流转校验）
     */
    @Transactional
    public F2fOrderVO update(F2fOrderUpdateDTO dto) {
        // A missing id fails with 404 before any check or write.
        FacetofaceOrderEntity exist = requireOrder(dto.getId());

        // 校验状态流转
        if (dto.getOrderStatus() != null && !dto.getOrderStatus().equals(exist.getOrderStatus())) {
            validateStatusTransition(exist.getOrderStatus(), dto.getOrderStatus());
        }

        // The DTO is copied over the loaded row with id excluded, so the update targets the row
        // that was looked up.
        BeanUtil.copyProperties(dto, exist, "id");
        mapper.updateById(exist);
        // The row is read back so the caller sees what the database holds after the update.
        return BeanUtil.copyProperties(mapper.selectById(dto.getId()), F2fOrderVO.class);
    }

    // ==================== 实体查询 ====================

    /**
     * 根据enterpriseId查询最新一条实体
     */
    public FacetofaceOrderEntity getEntityByEnterpriseId(String enterpriseId) {
        // Same lookup as getByEnterpriseId but returns the raw entity, or null when the enterprise
        // has no row, instead of throwing.
        return mapper.selectOne(new LambdaQueryWrapper<FacetofaceOrderEntity>()
                .eq(FacetofaceOrderEntity::getEnterpriseId, enterpriseId)
                .orderByDesc(FacetofaceOrderEntity::getId)
                .last("LIMIT 1"));
    }

    /**
     * 获取待查询的申请单（SUBMITTED、MERCHANT_AUDITING、MERCHANT_CONFIRM 状态）
     */
    public List<FacetofaceOrderEntity> getPendingOrders() {
        // Picks rows whose next query time is now or earlier and whose status is still
        // non-terminal; a row due at 14:00 is returned by a call at 14:00 or later but not at
        // 13:59.
        return mapper.selectList(new LambdaQueryWrapper<FacetofaceOrderEntity>()
                .le(FacetofaceOrderEntity::getNextQueryTime, OffsetDateTime.now())
                .in(FacetofaceOrderEntity::getOrderStatus,
                        FacetofaceOrderStatus.SUBMITTED.getValue(),
                        FacetofaceOrderStatus.MERCHANT_AUDITING.getValue(),
                        FacetofaceOrderStatus.MERCHANT_CONFIRM.getValue()));
    }

    // ==================== 内部方法 ====================

    private FacetofaceOrderEntity requireOrder(Long id) {
        // Shared by detail, queryStatus and update so all three fail with the same 404 for an
        // unknown id.
        FacetofaceOrderEntity e = mapper.selectById(id);
        if (e == null) {
            throw new BusinessException(404, "申请单不存在");
        }
        return e;
    }

    private LambdaQueryWrapper<FacetofaceOrderEntity> buildQuery(F2fOrderQueryDTO q) {
        LambdaQueryWrapper<FacetofaceOrderEntity> w = new LambdaQueryWrapper<>();
        // A null query means no filters, so list pages over every row.
        if (q == null) return w;

        // Blank filter values are ignored; enterpriseId and status must match exactly while
        // contactName is matched with a LIKE condition.
        if (StrUtil.isNotBlank(q.getEnterpriseId())) {
            w.eq(FacetofaceOrderEntity::getEnterpriseId, q.getEnterpriseId());
        }
        if (StrUtil.isNotBlank(q.getOrderStatus())) {
            w.eq(FacetofaceOrderEntity::getOrderStatus, q.getOrderStatus());
        }
        if (StrUtil.isNotBlank(q.getContactName())) {
            w.like(FacetofaceOrderEntity::getContactName, q.getContactName());
        }
        return w;
    }

    /**
     * 校验状态流转是否合法
     */
    private void validateStatusTransition(String current, String target) {
        // A row with no current status may be set to any value.
        if (current == null) {
            return; // 无当前状态时允许直接设置
        }
        // Statuses missing from the table, such as SUCCESS and CLOSED, map to an empty set, so any
        // change away from them is rejected; SUBMITTED to CLOSED passes while INIT to
        // MERCHANT_CONFIRM throws.
        Set<String> allowed = ALLOWED_TRANSITIONS.getOrDefault(current, Set.of());
        if (!allowed.contains(target)) {
            throw new BusinessException(400, String.format(
                    "不允许的状态流转: %s → %s", current, target));
        }
    }

    /**
     * 判断是否为终态（不再需要定时查询）
     */
    private boolean isTerminal(String status) {
        // Only SUCCESS and CLOSED count as terminal; a null status is treated as non-terminal.
        return FacetofaceOrderStatus.SUCCESS.getValue().equals(status)
                || FacetofaceOrderStatus.CLOSED.getValue().equals(status);
    }
}
