/*
 * Shared base for the expense API tests. It seeds enterprise and employee rows straight into the
 * database under tenant 1, sends requests through asAdmin and returns the parsed JSON. It also
 * counts pay_expense_quota rows for assertions. Subclasses create an enterprise first and pass its
 * id to employee and to the endpoints. Ids carry System.nanoTime so that tests sharing the same
 * tables do not collide.
 */
package com.payment.platform.module.payment.expense;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 费控测试公共方法：以管理员调用接口，企业/员工直接写库（租户 1）。
 */
abstract class ExpenseTestSupport extends IntegrationTestBase {

    /**
     * Common prefix of the Alipay method names that tests pass to ALIPAY.lastBizContent and
     * ALIPAY.failNext, for example INV + "institution.create".
     */
    static final String INV = "alipay.ebpp.invoice.";

    /** 新建一个企业（pay_enterprise），返回 enterprise_id */
    String enterprise() {
        String id = "ENT" + System.nanoTime();
        jdbc.update("INSERT INTO pay_enterprise (tenant_id, enterprise_id, name, status, created_time, updated_time) "
                + "VALUES (1, ?, ?, 'ENTERPRISE_ACTIVATED', now(), now())", id, "企业" + id);
        return id;
    }

    /** 新建一个已激活员工（pay_employee），返回 employee_id */
    String employee(String enterpriseId, String departmentIds) {
        String id = "EMP" + System.nanoTime();
        // departmentIds is stored as given: callers pass null or a JSON array string such as
        // ["D1"], which is what department scopes later match on.
        jdbc.update("INSERT INTO pay_employee (tenant_id, enterprise_id, employee_id, employee_name, status, department_ids, "
                + "created_time, updated_time) VALUES (1, ?, ?, '员工', 'ACTIVATED', ?, now(), now())", enterpriseId, id, departmentIds);
        return id;
    }

    JsonNode getJson(String url) throws Exception {
        return asAdmin(get(url));
    }

    JsonNode postJson(String url, Object body) throws Exception {
        return send(post(url), body);
    }

    JsonNode putJson(String url, Object body) throws Exception {
        return send(put(url), body);
    }

    JsonNode deleteJson(String url, Object body) throws Exception {
        return send(delete(url), body);
    }

    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        // Every body is serialised with json(body) and marked application/json, including the
        // bodies deleteJson sends.
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    int quotaCount(String where, Object... args) {
        // where is appended verbatim after WHERE, and args fill its ? placeholders in order, so
        // the number of ? must equal args.length.
        return jdbc.queryForObject("SELECT count(*) FROM pay_expense_quota WHERE " + where, Integer.class, args);
    }
}
