/*
 * Integration tests for the quota endpoints. They cover local quota CRUD, adjustment to a target
 * amount with a change log, quotas created at Alipay and found by out_biz_no, consumption
 * notifications and issue batches. Each test builds its data through newQuota or batch, then
 * checks both the JSON responses and the request content recorded for the Alipay method. Failures
 * injected with ALIPAY.failNext must leave local amounts, change records and batches as they were.
 * The tests expect amounts sent to Alipay scaled by 100, so a change of 20 appears as "2000".
 */
package com.payment.platform.module.payment.expense;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 额度：本地增删改查、按目标金额调整与变更记录、支付宝费控额度、外部消费同步、发放批次。
 */
class QuotaApiTest extends ExpenseTestSupport {

    /**
     * Creates a local quota and returns its data node, failing with the full response unless code
     * is 200; callers pass institution ids such as I1 that no test creates.
     */
    private JsonNode newQuota(String ent, String emp, String institutionId, Object total) throws Exception {
        JsonNode r = postJson("/payment/quota", Map.of("enterprise_id", ent, "employee_id", emp,
                "institution_id", institutionId, "total_amount", total));
        assertThat(r.path("code").asInt()).as(r.toString()).isEqualTo(200);
        return r.path("data");
    }

    @Test
    void quotaListDetailUpdateDelete() throws Exception {
        String ent = enterprise(), emp = "EMP" + System.nanoTime();
        String qid = newQuota(ent, emp, "I1", 100).path("quota_id").asText();
        assertThat(getJson("/payment/quota?employee_id=" + emp).path("data").path("total").asInt()).isEqualTo(1);
        assertThat(getJson("/payment/quota/" + qid).path("data").path("available_amount").decimalValue())
                .isEqualByComparingTo("100");
        assertThat(getJson("/payment/quota/employee/" + emp).path("data").path("total").asInt()).isEqualTo(1);
        // A new quota is expected to come with exactly one record for this employee.
        assertThat(getJson("/payment/quota/employee/" + emp + "/records").path("data").size()).isEqualTo(1);

        // Raising the total from 100 to 120 is sent as an ADD of the difference, 20 × 100 =
        // "2000".
        JsonNode updated = putJson("/payment/quota/" + qid, Map.of("total_amount", 120)).path("data");
        assertThat(updated.path("total_amount").decimalValue()).isEqualByComparingTo("120");
        String modify = ALIPAY.lastBizContent(INV + "expensecontrol.quota.modify");
        assertThat(modify).contains(qid, "\"action\":\"ADD\"", "\"2000\"");
        // 每次变更用新的 outer_source_id
        putJson("/payment/quota/" + qid, Map.of("total_amount", 100));
        // Lowering from 120 back to 100 sends DEDUCT with the same 2000, and the earlier modify's
        // outer_source_id must not appear in it.
        assertThat(ALIPAY.lastBizContent(INV + "expensecontrol.quota.modify")).contains("DEDUCT", "\"2000\"")
                .doesNotContain(objectMapper.readTree(modify).path("outer_source_id").asText());

        assertThat(deleteJson("/payment/quota/" + qid, Map.of()).path("code").asInt()).isEqualTo(200);
        assertThat(getJson("/payment/quota/" + qid).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void alipayFailureRollsBackQuotaUpdate() throws Exception {
        String qid = newQuota(enterprise(), "EMP" + System.nanoTime(), "I1", 100).path("quota_id").asText();
        // Only the next quota.modify call fails, and the local total must stay 100, not 150.
        ALIPAY.failNext(INV + "expensecontrol.quota.modify", "SYSTEM_ERROR", "系统繁忙");
        JsonNode r = putJson("/payment/quota/" + qid, Map.of("total_amount", 150));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(getJson("/payment/quota/" + qid).path("data").path("total_amount").decimalValue())
                .isEqualByComparingTo("100");
    }

    @Test
    void adjustToTargetAddsOrDeductsAndLogsChanges() throws Exception {
        String qid = newQuota(enterprise(), "EMP" + System.nanoTime(), "I1", 100).path("quota_id").asText();
        String url = "/payment/quota/" + qid + "/adjust";

        // Target 80 on a total of 100 becomes a DEDUCT of 20, sent as 2000, and both available and
        // total drop to 80.
        postJson(url, Map.of("amount", 80, "change_desc", "下调"));
        assertThat(ALIPAY.lastBizContent(INV + "expensecontrol.quota.modify")).contains("DEDUCT", "\"2000\"");
        JsonNode q = getJson("/payment/quota/" + qid).path("data");
        assertThat(q.path("available_amount").decimalValue()).isEqualByComparingTo("80");
        assertThat(q.path("total_amount").decimalValue()).isEqualByComparingTo("80");

        // Adjusting to 0 leaves the quota QUOTA_EXHAUSTED.
        postJson(url, Map.of("amount", 0));
        assertThat(getJson("/payment/quota/" + qid).path("data").path("status").asText()).isEqualTo("QUOTA_EXHAUSTED");

        // Going from 0 to 50.5 is an ADD of 50.5, sent as 5050, and the quota becomes QUOTA_ACTIVE
        // again.
        postJson(url, Map.of("amount", 50.5));
        assertThat(ALIPAY.lastBizContent(INV + "expensecontrol.quota.modify")).contains("\"ADD\"", "\"5050\"");
        q = getJson("/payment/quota/" + qid).path("data");
        assertThat(q.path("status").asText()).isEqualTo("QUOTA_ACTIVE");
        assertThat(q.path("total_amount").decimalValue()).isEqualByComparingTo("50.5");

        JsonNode changes = getJson("/payment/quota/" + qid + "/changes").path("data");
        // Three adjustments give three change records, and the first one's change_desc 下调 is kept.
        assertThat(changes.size()).isEqualTo(3);
        assertThat(changes.toString()).contains("下调");

        // 支付宝失败：额度与变更记录都不变
        ALIPAY.failNext(INV + "expensecontrol.quota.modify", "SYSTEM_ERROR", "系统繁忙");
        // The failed fourth adjustment adds no record, so the count stays at 3.
        assertThat(postJson(url, Map.of("amount", 10)).path("code").asInt()).isEqualTo(400);
        assertThat(getJson("/payment/quota/" + qid + "/changes").path("data").size()).isEqualTo(3);
    }

    @Test
    void expenseQuotaAtAlipayCreateQueryModifyDelete() throws Exception {
        String ent = enterprise(), emp = "EMP" + System.nanoTime(), os = "EXP" + System.nanoTime();
        // The outer_source_id is returned as out_biz_no, and it is the path key for the modify and
        // delete calls later in the test.
        JsonNode created = postJson("/payment/quota/expense/create", Map.of("enterprise_id", ent,
                "target_type", "EMPLOYEE", "target_id", emp, "outer_source_id", os)).path("data");
        String remoteId = created.path("quota_id").asText();
        assertThat(created.path("out_biz_no").asText()).isEqualTo(os);

        JsonNode page = postJson("/payment/quota/expense/query", Map.of("enterprise_id", ent, "target_id", emp)).path("data");
        assertThat(page.path("page_data").get(0).path("quota_id").asText()).isEqualTo(remoteId);

        // 修改/删除按创建时本地记下的 out_biz_no 找额度
        JsonNode modified = putJson("/payment/quota/expense/" + os, Map.of("quota_id", remoteId, "action", "ADD",
                "outer_source_id", "M" + os, "enterprise_id", ent, "amount", "30")).path("data");
        assertThat(modified.path("result").asBoolean()).isTrue();
        // After an ADD of 30 on the new remote quota, the next query, sent without enterprise_id,
        // shows total_quota "30.00" with two decimals.
        assertThat(postJson("/payment/quota/expense/query", Map.of("target_id", emp)).path("data")
                .path("total_quota").asText()).isEqualTo("30.00");

        // Delete goes by out_biz_no in the path, sends enterprise_id to Alipay and removes the
        // local row.
        assertThat(deleteJson("/payment/quota/expense/" + os, Map.of()).path("code").asInt()).isEqualTo(200);
        assertThat(ALIPAY.lastBizContent(INV + "expensecontrol.quota.delete")).contains(ent);
        assertThat(quotaCount("out_biz_no = ?", os)).isZero();
    }

    @Test
    void outsourceNotifyConsumesAndOffsets() throws Exception {
        String ent = enterprise(), emp = "EMP" + System.nanoTime(), iid = "I" + System.nanoTime();
        String qid = newQuota(ent, emp, iid, 100).path("quota_id").asText();
        // The same body is posted twice below, and out_source_id is fresh for each run.
        Map<String, Object> body = Map.of("enterprise_id", ent, "employee_id", emp, "standard_id", "STD1",
                "institution_id", iid, "out_source_id", "O" + System.nanoTime(), "deal_time", "2026-01-01 10:00:00",
                "amount", "12.5", "employee_id_type", 1);
        assertThat(postJson("/payment/quota/outsource/notify", body).path("code").asInt()).isEqualTo(200);
        // 12.5 is sent as 1250, with is_off_set 0 for a positive amount.
        assertThat(ALIPAY.lastBizContent("alipay.ebpp.invoice.expensecomsue.outsource.notify"))
                .contains("\"amount\":1250", "\"is_off_set\":0", "\"employee_id_type\":1");
        // 同一消费重复送达：本地只扣一次
        postJson("/payment/quota/outsource/notify", body);
        // 100 − 12.5 = 87.5: the repeated notify is not deducted a second time.
        assertThat(getJson("/payment/quota/" + qid).path("data").path("available_amount").decimalValue())
                .isEqualByComparingTo("87.5");

        Map<String, Object> offset = new java.util.HashMap<>(body);
        offset.put("out_source_id", "O" + System.nanoTime());
        // A negative amount is an offset: it is sent with is_off_set 1 and gives back 2.5, so 87.5
        // + 2.5 = 90.
        offset.put("amount", "-2.5");
        postJson("/payment/quota/outsource/notify", offset);
        assertThat(ALIPAY.lastBizContent("alipay.ebpp.invoice.expensecomsue.outsource.notify")).contains("\"is_off_set\":1");
        assertThat(getJson("/payment/quota/" + qid).path("data").path("available_amount").decimalValue())
                .isEqualByComparingTo("90");

        // 未传制度ID、员工另有制度额度：按 standard_id 所属制度扣减
        newQuota(ent, emp, "J" + iid, 40);
        // Links rule id STD+iid to institution iid, so the standard_id below can lead to that
        // institution.
        jdbc.update("INSERT INTO pay_expense_rule (tenant_id, enterprise_id, institution_id, rule_id) VALUES (1, ?, ?, ?)",
                ent, iid, "STD" + iid);
        offset.remove("institution_id");
        offset.putAll(Map.of("standard_id", "STD" + iid, "out_source_id", "O" + System.nanoTime(), "amount", "10"));
        assertThat(postJson("/payment/quota/outsource/notify", offset).path("code").asInt()).isEqualTo(200);
        // 90 − 10 = 80 on the iid quota shows the deduction followed standard_id and not the J
        // quota.
        assertThat(getJson("/payment/quota/" + qid).path("data").path("available_amount").decimalValue())
                .isEqualByComparingTo("80");
    }

    /**
     * Creates an issue batch for two employees, EA with 50 and EB with 30, without quota_type, and
     * returns its data node.
     */
    private JsonNode batch(String ent, String iid, String batchNo) throws Exception {
        return postJson("/payment/quota/issuebatch/create", Map.of("enterprise_id", ent, "institution_id", iid,
                "issue_name", "节日发放", "batch_no", batchNo, "issue_target_info_list", List.of(
                        Map.of("owner_id", "EA", "owner_type", "EMPLOYEE", "issue_quota", "50"),
                        Map.of("owner_id", "EB", "owner_type", "EMPLOYEE", "issue_quota", "30")))).path("data");
    }

    @Test
    void issueBatchCreateListRecordsCancel() throws Exception {
        String ent = enterprise(), iid = "I" + System.nanoTime(), batchNo = "B" + System.nanoTime();
        JsonNode batch = batch(ent, iid, batchNo);
        // A second batch whose number is batchNo plus "0", so batchNo is its prefix, and the
        // cancel below must leave it alone.
        batch(ent, iid, batchNo + "0");
        String batchId = batch.path("issue_batch_id").asText();
        assertThat(batchId).startsWith("IB");
        assertThat(batch.path("enterprise_id").asText()).isEqualTo(ent);

        JsonNode records = postJson("/payment/quota/issuebatch/records", Map.of("batch_no", batchNo)).path("data");
        // Records match the exact batch number: two, one per target, not four.
        assertThat(records.path("total").asInt()).isEqualTo(2);
        assertThat(records.toString()).contains("EA", "EB");
        // 未传 quota_type 时按发给支付宝的 CAP 存储
        assertThat(getJson("/payment/quota/issuebatch/list?quota_type=CAP&institution_id=" + iid).path("data")
                .path("total").asInt()).isEqualTo(2);

        // Cancel sends enterprise_id and the batch id to Alipay and clears that batch's records.
        assertThat(postJson("/payment/quota/issuebatch/cancel", Map.of("issue_batch_id", batchId)).path("code").asInt())
                .isEqualTo(200);
        assertThat(ALIPAY.lastBizContent(INV + "expensecontrol.issuebatch.cancel")).contains(ent, batchId);
        assertThat(postJson("/payment/quota/issuebatch/records", Map.of("batch_no", batchNo)).path("data")
                .path("total").asInt()).isZero();
        // 批次号为其前缀的另一批次不受影响
        assertThat(postJson("/payment/quota/issuebatch/records", Map.of("batch_no", batchNo + "0")).path("data")
                .path("total").asInt()).isEqualTo(2);
        // Of the two batches under this institution, only the cancelled one has status CANCELLED.
        assertThat(getJson("/payment/quota/issuebatch/list?institution_id=" + iid + "&status=CANCELLED")
                .path("data").path("total").asInt()).isEqualTo(1);
    }

    @Test
    void issueBatchFailureStoresNothing() throws Exception {
        String iid = "I" + System.nanoTime();
        // The failed batch create must store neither a batch nor any quota under the new
        // institution id.
        ALIPAY.failNext(INV + "expensecontrol.issuebatch.create", "INVALID_PARAMETER", "批次无效");
        JsonNode r = postJson("/payment/quota/issuebatch/create", Map.of("enterprise_id", enterprise(),
                "institution_id", iid, "issue_name", "失败", "batch_no", "B" + System.nanoTime(),
                "issue_target_info_list", List.of(Map.of("owner_id", "EA", "owner_type", "EMPLOYEE", "issue_quota", "5"))));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(getJson("/payment/quota/issuebatch/list?institution_id=" + iid).path("data").path("total").asInt()).isZero();
        assertThat(quotaCount("institution_id = ?", iid)).isZero();
    }
}
