/*
 * Integration tests for usage rules. They cover local CRUD through /payment/rule, and expense
 * rules created, modified and deleted at Alipay under the outer_source_id path key. The first test
 * checks that week_days and time_ranges come back as sent, and that a partial update replaces them
 * while keeping max_amount. The others read the Alipay request content through
 * ALIPAY.lastBizContent and confirm that a failed create leaves no pay_expense_rule row.
 */
package com.payment.platform.module.payment.expense;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 使用规则：本地增删改查（星期、时间段往返）与支付宝 expenserule 创建/修改/删除。
 */
class RuleApiTest extends ExpenseTestSupport {

    @Test
    void ruleCrudRoundTripsWeekDaysAndTimeRanges() throws Exception {
        // The institution id is unique per run, so the list count below is exactly 1.
        String iid = "I" + System.nanoTime();
        JsonNode created = postJson("/payment/rule", Map.of("institution_id", iid, "name", "午餐", "max_amount", 30,
                "week_days", List.of(1, 2, 3), "time_ranges", List.of(Map.of("start_time", "11:00", "end_time", "13:00"))));
        String ruleId = created.path("data").path("rule_id").asText();
        JsonNode detail = getJson("/payment/rule/" + ruleId).path("data");
        // week_days must come back as the same ordered JSON array [1,2,3].
        assertThat(detail.path("week_days").toString()).isEqualTo("[1,2,3]");
        assertThat(detail.path("time_ranges").get(0).path("start_time").asText()).isEqualTo("11:00");
        assertThat(detail.path("max_amount").decimalValue()).isEqualByComparingTo("30");

        // The update omits max_amount, so max_amount must stay 30 while week_days and time_ranges
        // are replaced.
        putJson("/payment/rule/" + ruleId, Map.of("week_days", List.of(5),
                "time_ranges", List.of(Map.of("start_time", "17:00", "end_time", "19:00"))));
        detail = getJson("/payment/rule/" + ruleId).path("data");
        assertThat(detail.path("week_days").toString()).isEqualTo("[5]");
        assertThat(detail.path("time_ranges").get(0).path("end_time").asText()).isEqualTo("19:00");
        assertThat(detail.path("max_amount").decimalValue()).isEqualByComparingTo("30");

        assertThat(getJson("/payment/rule?institution_id=" + iid).path("data").path("total").asInt()).isEqualTo(1);
        deleteJson("/payment/rule/" + ruleId, Map.of());
        assertThat(getJson("/payment/rule/" + ruleId).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void expenseRuleCreateModifyDeleteAtAlipay() throws Exception {
        String ent = enterprise(), iid = "I" + System.nanoTime(), os = "ER" + System.nanoTime();
        // The list carries a single QUOTA_TOTAL 300 condition; the returned id starts with STD and
        // also opens the local rule.
        JsonNode created = postJson("/payment/rule/expense/create", Map.of("institution_id", iid, "enterprise_id", ent,
                "standard_name", "住宿", "outer_source_id", os,
                "standard_condition_info_list", List.of(Map.of("rule_factor", "QUOTA_TOTAL", "rule_value", "300"))));
        String standardId = created.path("data").path("standard_id").asText();
        assertThat(standardId).startsWith("STD");
        assertThat(ALIPAY.lastBizContent(INV + "institution.expenserule.create")).contains(os, "QUOTA_TOTAL");
        assertThat(getJson("/payment/rule/" + standardId).path("data").path("name").asText()).isEqualTo("住宿");

        // Modify and delete are addressed by the outer_source_id given at creation, with the
        // standard id in the body.
        JsonNode modified = putJson("/payment/rule/expense/" + os, Map.of("institution_id", iid, "enterprise_id", ent,
                "standard_id", standardId, "standard_name", "住宿标准"));
        assertThat(modified.path("data").path("success").asBoolean()).isTrue();
        assertThat(getJson("/payment/rule/" + standardId).path("data").path("name").asText()).isEqualTo("住宿标准");

        deleteJson("/payment/rule/expense/" + os, Map.of("institution_id", iid, "enterprise_id", ent,
                "standard_id_list", List.of(standardId)));
        // After the Alipay delete the local rule is gone as well, so detail returns 404.
        assertThat(ALIPAY.lastBizContent(INV + "institution.expenserule.delete")).contains(standardId);
        assertThat(getJson("/payment/rule/" + standardId).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void expenseRuleFailureStoresNothing() throws Exception {
        String os = "ER" + System.nanoTime();
        // Fails the next expenserule.create, after which no local row may carry out_biz_no os.
        ALIPAY.failNext(INV + "institution.expenserule.create", "INVALID_PARAMETER", "规则无效");
        JsonNode r = postJson("/payment/rule/expense/create", Map.of("institution_id", "I1", "enterprise_id", enterprise(),
                "standard_name", "失败", "outer_source_id", os));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM pay_expense_rule WHERE out_biz_no = ?", Integer.class, os)).isZero();
    }
}
