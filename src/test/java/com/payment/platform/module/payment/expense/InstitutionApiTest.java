/*
 * Integration tests for the expense institution endpoints, checking each HTTP result together with
 * the pay_expense_quota rows it leaves and the Alipay calls it records. Most tests create an
 * enterprise, optionally employees, then an institution through create. They follow it through
 * scope changes, enable and disable, issue rules and deletion. A failure injected with
 * ALIPAY.failNext shows that a failed remote step undoes the remote create and writes no local
 * row. The last test calls InstitutionScopeSyncService directly rather than over HTTP.
 */
package com.payment.platform.module.payment.expense;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.expense.institution.service.InstitutionScopeSyncService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 费控制度：列表、详情、创建（本地 / 完整流程）、修改、删除、适用范围、发放规则、员工范围同步。
 */
class InstitutionApiTest extends ExpenseTestSupport {

    /**
     * Injected so the employee sync methods can be called without going through a controller.
     */
    @Autowired
    InstitutionScopeSyncService scopeSyncService;

    /**
     * Fails the test, printing the whole response, unless code is 200, and returns
     * data.institution_id for the calls that follow.
     */
    private String create(Map<String, Object> body) throws Exception {
        JsonNode r = postJson("/payment/institution", body);
        assertThat(r.path("code").asInt()).as(r.toString()).isEqualTo(200);
        return r.path("data").path("institution_id").asText();
    }

    @Test
    void localInstitutionListDetailModifyDelete() throws Exception {
        String ent = enterprise();
        String name = "本地制度" + System.nanoTime();
        // applicable_scope none gives an institution with no scope owners, so no quota rows exist
        // until the test adds one.
        String iid = create(Map.of("institution_name", name, "enterprise_id", ent, "applicable_scope", "none"));
        assertThat(getJson("/payment/institution/" + iid).path("data").path("status").asText()).isEqualTo("INSTITUTION_CREATE");
        // The name carries nanoTime, so filtering by name and enterprise must find exactly this
        // one institution.
        JsonNode list = getJson("/payment/institution?institution_name=" + name + "&enterprise_id=" + ent).path("data");
        assertThat(list.path("total").asInt()).isEqualTo(1);
        assertThat(list.path("list").get(0).path("institution_id").asText()).isEqualTo(iid);
        // Adds one quota for employee E1 so the freeze on disable and the restore on enable can be
        // counted; the response itself is not checked.
        postJson("/payment/quota", Map.of("employee_id", "E1", "institution_id", iid, "total_amount", 10, "enterprise_id", ent));

        // 停用：制度失效，额度冻结；支付宝修改仍带企业ID
        JsonNode off = postJson("/payment/institution/modify", Map.of("institution_id", iid, "effective", "0"));
        assertThat(off.path("data").path("status").asText()).isEqualTo("INSTITUTION_INVALID");
        assertThat(quotaCount("institution_id = ? AND status = 'QUOTA_FROZEN'", iid)).isEqualTo(1);
        assertThat(ALIPAY.lastBizContent(INV + "institution.modify")).contains(ent);
        // 启用：制度生效，额度恢复
        JsonNode on = postJson("/payment/institution/modify", Map.of("institution_id", iid, "effective", "1"));
        assertThat(on.path("data").path("status").asText()).isEqualTo("INSTITUTION_EFFECTIVE");
        assertThat(on.path("data").path("enterprise_id").asText()).isEqualTo(ent);
        assertThat(quotaCount("institution_id = ? AND status = 'QUOTA_ACTIVE'", iid)).isEqualTo(1);

        // Deleting the institution must also remove every quota row under it, and a later detail
        // lookup returns code 404.
        assertThat(deleteJson("/payment/institution", Map.of("institution_id", iid)).path("code").asInt()).isEqualTo(200);
        assertThat(quotaCount("institution_id = ?", iid)).isZero();
        assertThat(getJson("/payment/institution/" + iid).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void scopedInstitutionWithDatesRunsFullFlow() throws Exception {
        String ent = enterprise();
        // null department ids: these two employees belong to no department and are scoped by id
        // only.
        String e1 = employee(ent, null), e2 = employee(ent, null);
        String os = "OS" + System.nanoTime();
        // The assertions below expect this single request to produce institution.create,
        // institution.scope.modify and issuerule.create calls, one quota per scoped employee and
        // one local rule from the standard list.
        String iid = create(Map.of("institution_name", "差旅制度", "enterprise_id", ent, "scene_type", "TRAVEL",
                "applicable_scope", "employee", "scope_owner_id_list", List.of(e1, e2),
                "grant_mode", "period", "amount", 100,
                "effective_start_date", "2020-01-01T00:00:00+08:00", "effective_end_date", "2099-12-31T23:59:59+08:00",
                "standard_info_list", List.of(Map.of("standard_name", "打车", "outer_source_id", os,
                        "standard_condition_info_list", List.of(Map.of("rule_factor", "QUOTA_TOTAL",
                                "rule_operator", "LE", "rule_value", "50"))))));
        assertThat(iid).startsWith("INST");
        assertThat(ALIPAY.lastBizContent(INV + "institution.create")).contains("effective_start_date", "effective_end_date");
        assertThat(ALIPAY.lastBizContent(INV + "institution.scope.modify")).contains(iid, e1, e2);
        // The numeric amount 100 from the request is expected as the string "100" in
        // issue_amount_value.
        assertThat(ALIPAY.lastBizContent(INV + "issuerule.create")).contains(iid, "\"issue_amount_value\":\"100\"");

        // 每个范围内员工一条额度，带 quota_id，可按 quota_id 打开
        JsonNode quotas = getJson("/payment/quota?institution_id=" + iid).path("data");
        assertThat(quotas.path("total").asInt()).isEqualTo(2);
        // Only the first of the two items is checked; its total_amount must equal the amount 100
        // given at creation.
        JsonNode q = quotas.path("items").get(0);
        assertThat(q.path("status").asText()).isEqualTo("QUOTA_ACTIVE");
        assertThat(q.path("total_amount").decimalValue()).isEqualByComparingTo("100");
        assertThat(getJson("/payment/quota/" + q.path("quota_id").asText()).path("code").asInt()).isEqualTo(200);

        // 随制度创建的使用规则可列出、可查看
        JsonNode rules = getJson("/payment/rule?institution_id=" + iid).path("data");
        assertThat(rules.path("total").asInt()).isEqualTo(1);
        JsonNode rule = getJson("/payment/rule/" + rules.path("list").get(0).path("rule_id").asText());
        // The standard's QUOTA_TOTAL LE 50 condition is expected to appear as max_amount 50 on the
        // local rule.
        assertThat(rule.path("data").path("max_amount").decimalValue()).isEqualByComparingTo("50");

        // 带企业ID时详情来自支付宝
        JsonNode remote = getJson("/payment/institution/" + iid + "?enterprise_id=" + ent).path("data");
        assertThat(remote.path("institution_name").asText()).isEqualTo("差旅制度");
    }

    @Test
    void remoteDatesDoNotShiftWithServerTimeZone() throws Exception {
        // The default zone is changed for the whole JVM, so it is saved here and restored in
        // finally even when an assertion fails; otherwise later tests would run in Asia/Shanghai.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            String iid = create(Map.of("institution_name", "时区", "enterprise_id", enterprise(), "applicable_scope", "all",
                    "effective_start_date", "2026-01-01T00:00:00+08:00"));
            // Input 2026-01-01T00:00:00+08:00, with the JVM in Asia/Shanghai, must be sent as the
            // same wall-clock time without an offset: 2026-01-01 00:00:00.
            String start = "\"effective_start_date\":\"2026-01-01 00:00:00\"";
            assertThat(ALIPAY.lastBizContent(INV + "institution.create")).contains(start);
            // Modifying only the description must resend the stored start date unchanged.
            postJson("/payment/institution/modify", Map.of("institution_id", iid, "institution_desc", "改"));
            assertThat(ALIPAY.lastBizContent(INV + "institution.modify")).contains(start);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    void scopeFailureDeletesRemoteInstitutionAndWritesNothing() throws Exception {
        String ent = enterprise();
        String name = "失败制度" + System.nanoTime();
        // Makes the next institution.scope.modify call fail, after institution.create has already
        // succeeded remotely.
        ALIPAY.failNext(INV + "institution.scope.modify", "INVALID_PARAMETER", "范围无效");
        JsonNode r = postJson("/payment/institution", Map.of("institution_name", name, "enterprise_id", ent,
                "applicable_scope", "all"));
        // The Alipay message 范围无效 is passed through in msg, with code 400.
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).contains("范围无效");
        // The remote institution is deleted to undo the create, with the enterprise id in that
        // request, and no local row keeps the unique name.
        assertThat(ALIPAY.lastBizContent(INV + "institution.delete")).contains(ent);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM pay_expense_institution WHERE institution_name = ?",
                Integer.class, name)).isZero();
    }

    @Test
    void scopeChangeAddsAndRemovesQuotaRows() throws Exception {
        String ent = enterprise();
        String e1 = employee(ent, null), e2 = employee(ent, null), e3 = employee(ent, null);
        String iid = create(Map.of("institution_name", "指定员工", "enterprise_id", ent,
                "applicable_scope", "employee", "scope_owner_id_list", List.of(e1, e3)));
        // Right after creation with an explicit employee list, e1 has a QUOTA_PENDING quota.
        assertThat(quotaCount("institution_id = ? AND employee_id = ? AND status = 'QUOTA_PENDING'", iid, e1)).isEqualTo(1);

        // EMPLOYEE_SELECT adds e2 and removes e1 in one call; e3 is in neither list and must keep
        // its row.
        JsonNode r = postJson("/payment/institution/" + iid + "/scope", Map.of("adapter_type", "EMPLOYEE_SELECT",
                "add_owner_id_list", List.of(e2), "delete_owner_id_list", List.of(e1)));
        assertThat(r.path("data").path("add_count").asInt()).isEqualTo(1);
        assertThat(r.path("data").path("delete_count").asInt()).isEqualTo(1);
        assertThat(quotaCount("institution_id = ? AND employee_id = ?", iid, e1)).isZero();
        // The added employee's quota must already carry a quota_id.
        assertThat(quotaCount("institution_id = ? AND employee_id = ? AND quota_id IS NOT NULL", iid, e2)).isEqualTo(1);
        assertThat(quotaCount("institution_id = ? AND employee_id = ?", iid, e3)).isEqualTo(1);

        JsonNode scope = getJson("/payment/institution/" + iid + "/scope?enterprise_id=" + ent).path("data");
        // The scope lookup with enterprise_id is checked through the owner list text: e2 present,
        // e1 absent.
        assertThat(scope.path("owner_id_list").toString()).contains(e2).doesNotContain(e1);

        // 部门范围改到另一部门：新部门成员得到额度，原部门成员失去额度
        String d1 = employee(ent, "[\"D1\"]"), d2 = employee(ent, "[\"D2\"]");
        String dept = create(Map.of("institution_name", "部门", "enterprise_id", ent, "applicable_scope", "department",
                "scope_owner_id_list", List.of("D1")));
        // EMPLOYEE_DEPARTMENT moves the scope from D1 to D2: d2 gains a quota row and d1 loses its
        // own.
        postJson("/payment/institution/" + dept + "/scope", Map.of("adapter_type", "EMPLOYEE_DEPARTMENT",
                "add_owner_id_list", List.of("D2"), "delete_owner_id_list", List.of("D1")));
        assertThat(quotaCount("institution_id = ? AND employee_id = ?", dept, d2)).isEqualTo(1);
        assertThat(quotaCount("institution_id = ? AND employee_id = ?", dept, d1)).isZero();
    }

    @Test
    void issueRulesCreateModifyDelete() throws Exception {
        String ent = enterprise();
        String iid = create(Map.of("institution_name", "发放", "enterprise_id", ent, "applicable_scope", "none"));
        String base = "/payment/institution/" + iid + "/issuerule";
        // CAP with invalid_mode 1 is accepted here, while the last request below sends
        // invalid_mode 0 and expects 400.
        JsonNode created = postJson(base, Map.of("enterprise_id", ent, "quota_type", "CAP",
                "issue_type", "ISSUE_MONTH", "issue_amount_value", "200", "invalid_mode", 1));
        String ruleId = created.path("data").path("issue_rule_id").asText();
        assertThat(ruleId).startsWith("IR");
        // An update of only the amount is sent to Alipay as issuerule.modify with
        // MODIFY_BASIC_INFO and the new value 300.
        assertThat(putJson(base + "/" + ruleId, Map.of("enterprise_id", ent, "issue_amount_value", "300"))
                .path("data").path("result").asBoolean()).isTrue();
        assertThat(ALIPAY.lastBizContent(INV + "issuerule.modify")).contains(ruleId, "300", "MODIFY_BASIC_INFO");
        // Deletion takes the rule ids as a list in the body.
        assertThat(deleteJson(base, Map.of("enterprise_id", ent, "issue_rule_id_list", List.of(ruleId)))
                .path("data").path("result").asBoolean()).isTrue();
        // 余额类型必须可累计
        assertThat(postJson(base, Map.of("enterprise_id", ent, "quota_type", "CAP", "invalid_mode", 0))
                .path("code").asInt()).isEqualTo(400);
    }

    @Test
    void employeeScopeSyncAddsAndRemovesQuotas() throws Exception {
        String ent = enterprise();
        // An employee with no department, created before the institutions.
        employee(ent, null);
        String all = create(Map.of("institution_name", "全员", "enterprise_id", ent, "applicable_scope", "all"));
        String dept = create(Map.of("institution_name", "部门", "enterprise_id", ent, "applicable_scope", "department",
                "scope_owner_id_list", List.of("D9")));
        // newcomer is created after both institutions exist and joins D9, the department in the
        // second institution's scope.
        String newcomer = employee(ent, "[\"D9\"]");

        // The first call covers the all-employee institution and the second covers the D9
        // department institution, both run inside TenantRunner.runAs.
        TenantRunner.runAs(null, () -> {
            scopeSyncService.syncEmployeeToAllInstitution(ent, newcomer);
            scopeSyncService.syncEmployeeAddToDepartmentInstitutions(ent, newcomer, List.of("D9"));
        });
        assertThat(quotaCount("institution_id = ? AND employee_id = ? AND quota_id IS NOT NULL", all, newcomer)).isEqualTo(1);
        assertThat(quotaCount("institution_id = ? AND employee_id = ?", dept, newcomer)).isEqualTo(1);

        // Removal must clear every quota row for newcomer across both institutions, so the count
        // is taken by employee only.
        TenantRunner.runAs(null, () -> scopeSyncService.removeEmployeeFromInstitutionScopes(ent, newcomer));
        assertThat(quotaCount("employee_id = ?", newcomer)).isZero();
    }
}
