/*
 * Handles the order-changed notification by upserting one order row keyed by order_no. handle
 * reads the parameters, stops on a blank order number and delegates to saveOrder. saveOrder loads
 * the existing row or starts a new one, copies over only the non-blank fields, then updates or
 * inserts. Amount and time strings go through two lenient helpers that turn unparsable text into
 * null instead of failing. Exceptions from the database work are logged and rethrown, so the
 * caller sees the failure.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.module.payment.notification.entity.PayBillOrderEntity;
import com.payment.platform.module.payment.notification.mapper.PayBillOrderMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 订单变动通知处理器
 * <p>
 * 对应方法：
 * <ul>
 *   <li>alipay.ebpp.invoice.ecorder.order.changed - 订单变动通知</li>
 * </ul>
 */
@Component
public class OrderHandler extends BaseNotifyHandler {

    private static final Logger log = LoggerFactory.getLogger(OrderHandler.class);

    /**
     * The handler's only dependency, supplied through the constructor; every read and write of the
     * order table goes through it.
     */
    private final PayBillOrderMapper orderMapper;

    @Override
    protected String[] acceptedMethods() {
        return new String[]{"alipay.ebpp.invoice.ecorder.order.changed"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String orderNo         = params.get("order_no");
        // action is only logged; the save path below treats every action the same way.
        String action          = params.get("action");
        String enterpriseId    = params.get("enterprise_id");
        String orderStatus     = params.get("order_status");

        log.info("处理订单变动通知: action={}, order_no={}, enterprise_id={}, order_status={}",
                action, orderNo, enterpriseId, orderStatus);

        // 对于 change 和 create action，都保存/更新订单数据
        if (StrUtil.isBlank(orderNo)) {
            // A blank or missing order_no ends handling with only a warning, so nothing is written
            // and no exception reaches the caller.
            log.warn("订单变动通知缺少 order_no");
            return;
        }

        // 失败记录日志后抛出，由 NotificationService 回滚本条通知并应答 fail，待支付宝重投
        try {
            saveOrder(params);
        } catch (Exception e) {
            log.error("处理订单变动通知异常: order_no={}, error={}", orderNo, e.getMessage());
            throw e;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 内部方法
    // ─────────────────────────────────────────────────────────────────────────

    private void saveOrder(Map<String, String> params) {
        String orderNo         = params.get("order_no");
        String enterpriseId    = params.get("enterprise_id");
        String payNo           = params.get("pay_no");
        String tradeNo         = params.get("trade_no");
        String outBizNo        = params.get("out_biz_no");
        String orderType       = params.get("order_type");
        String orderTitle      = params.get("order_title");
        String orderAmount     = params.get("order_amount");
        String orderStatus     = params.get("order_status");
        String merchantName    = params.get("merchant_name");
        String merchantId      = params.get("merchant_id");
        String shopName        = params.get("shop_name");
        String gmtCreate       = params.get("gmt_create");
        String fundChannel     = params.get("fund_channel");

        // 幂等：按 order_no 判断是否已存在
        PayBillOrderEntity existing = orderMapper.selectOne(
                new LambdaQueryWrapper<PayBillOrderEntity>()
                        .eq(PayBillOrderEntity::getOrderNo, orderNo));

        // Reusing the loaded entity keeps its primary key and every stored value, so the setters
        // below change only what this notification carries.
        PayBillOrderEntity order = existing != null ? existing : new PayBillOrderEntity();
        // Tenant is assigned only when the row has none, so a later notification never moves an
        // existing order to another tenant.
        if (order.getTenantId() == null) order.setTenantId(tenantId(params));
        order.setOrderNo(orderNo);
        // Unlike the optional fields below, enterprise id is written unconditionally, so a
        // notification without enterprise_id stores null over any earlier value.
        order.setEnterpriseId(enterpriseId);

        // Blank fields are skipped, so a partial notification leaves earlier values in place.
        if (StrUtil.isNotBlank(payNo))        order.setPayNo(payNo);
        // trade_no wins when present; otherwise out_biz_no is used. For example, a blank trade_no
        // with out_biz_no "B7" stores "B7", and if both are blank the stored trade number is left
        // alone.
        String effectiveTradeNo = StrUtil.isNotBlank(tradeNo) ? tradeNo : outBizNo;
        if (StrUtil.isNotBlank(effectiveTradeNo)) order.setTradeNo(effectiveTradeNo);
        if (StrUtil.isNotBlank(orderType))    order.setProductCode(orderType);
        if (StrUtil.isNotBlank(orderTitle))   order.setOrderTitle(orderTitle);
        // The blank check passes for text such as "12,50", but toDecimal then returns null, so an
        // unparsable amount replaces the stored amount with null. The same holds for gmt_create
        // below.
        if (StrUtil.isNotBlank(orderAmount))  order.setOrderAmount(toDecimal(orderAmount));
        if (StrUtil.isNotBlank(orderStatus))  order.setOrderStatus(orderStatus);
        if (StrUtil.isNotBlank(merchantName)) order.setMerchantName(merchantName);
        if (StrUtil.isNotBlank(merchantId))   order.setMerchantId(merchantId);
        if (StrUtil.isNotBlank(shopName))     order.setShopName(shopName);
        // gmt_create is stored as the payment time.
        if (StrUtil.isNotBlank(gmtCreate))    order.setGmtPayment(toOffsetDateTime(gmtCreate));
        if (StrUtil.isNotBlank(fundChannel))  order.setFundChannel(fundChannel);

        // The choice follows the lookup above: a found row is updated by its id, otherwise a new
        // row is inserted.
        if (existing != null) {
            orderMapper.updateById(order);
        } else {
            orderMapper.insert(order);
        }
        log.info("保存订单数据成功: order_no={}, pay_no={}, merchant={}", orderNo, payNo, merchantName);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────────────────────────────────

    private static BigDecimal toDecimal(String val) {
        // Returns null for blank or non-numeric input instead of throwing; for example "100.00"
        // gives 100.00 and "abc" gives null.
        if (StrUtil.isBlank(val)) return null;
        try { return new BigDecimal(val); } catch (NumberFormatException e) { return null; }
    }

    private static OffsetDateTime toOffsetDateTime(String val) {
        if (StrUtil.isBlank(val)) return null;
        try {
            // A plain date like 2024-03-05 becomes 2024-03-05T00:00+08:00; anything else is tried
            // as a full offset date-time, then as "yyyy-MM-dd HH:mm:ss" at +08:00, else null.
            return LocalDate.parse(val, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay(ZoneOffset.ofHours(8)).toOffsetDateTime();
        } catch (Exception e1) {
            try { return OffsetDateTime.parse(val, DateTimeFormatter.ISO_OFFSET_DATE_TIME); }
            catch (Exception e2) {
                try { return LocalDateTime.parse(val, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.ofHours(8)); }
                catch (Exception e3) { return null; }
            }
        }
    }
    public OrderHandler(final PayBillOrderMapper orderMapper) {
        this.orderMapper = orderMapper;
    }
}
