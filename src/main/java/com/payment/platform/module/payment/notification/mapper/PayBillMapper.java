/*
 * MyBatis-Plus mapper for pay bill rows that adds one native SQL aggregate of processed
 * consumption amounts for a tenant, enterprise and employee.
 */
package com.payment.platform.module.payment.notification.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.notification.entity.PayBillEntity;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The parameter named payeeType is bound to employee_id. COALESCE makes each sum 0 when no row
 * matches, not null. The 7-day window starts at midnight seven days back: on day D it counts rows
 * received from D-7 00:00 on, so today's amounts are inside all three totals. The keys of the
 * returned map are the three SQL column aliases.
 */
@Mapper
public interface PayBillMapper extends BaseMapper<PayBillEntity> {
    /**
     * 统计消费金额（今日、近7日、全部；仅已处理的消费记录）
     * 口径: gmt_recieve_pay (到账日期) >= 今日凌晨(CURRENT_DATE)
     *
     * @param tenantId   租户ID
     * @param enterpriseId 企业ID（主体）
     * @param payeeType 客体ID（员工）
     */
    @Select("""
            SELECT
              COALESCE(SUM(CASE WHEN gmt_recieve_pay >= CURRENT_DATE
                THEN consume_amount ELSE 0 END), 0) as amount_of_today,
              COALESCE(SUM(CASE WHEN gmt_recieve_pay >= CURRENT_DATE - INTERVAL '7 days'
                THEN consume_amount ELSE 0 END), 0) as amount_of_7days,
              COALESCE(SUM(consume_amount), 0) as amount_of_all
            FROM pay_bill
            WHERE consume_type = 'CONSUME' AND status = 'PROCESSED'
              AND tenant_id = #{tenantId}
              AND enterprise_id = #{enterpriseId}
              AND employee_id = #{payeeType}
            """)
    Map<String, BigDecimal> statConsumeAmount(
            @Param("tenantId") Long tenantId,
            @Param("enterpriseId") String enterpriseId,
            @Param("payeeType") String payeeType);
}
