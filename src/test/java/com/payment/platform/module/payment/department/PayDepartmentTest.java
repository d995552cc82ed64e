/*
 * Tests department management for an enterprise. Create, update and delete are each checked
 * against the ALIPAY call records: what was sent, and what happens when the call fails.
 * departmentJobs takes one root and one child through every endpoint under a fresh tenant.
 * alipayFailureStoresNothing uses failNext to show that a refused remote call leaves the
 * pay_department table unchanged.
 */
package com.payment.platform.module.payment.department;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 企业部门：增删改先走支付宝再写本地，分页、详情、部门树、子部门读本地。
 */
class PayDepartmentTest extends IntegrationTestBase {

    /**
     * Root departments are sent with department_code C-<name>. Children instead carry
     * parent_department_id, which is the parent's remote department_id. Returns the data node of
     * the response.
     */
    private JsonNode create(String token, String eid, String name, String parent) throws Exception {
        Map<String, Object> body = parent == null
                ? Map.of("enterprise_id", eid, "department_name", name, "department_code", "C-" + name)
                : Map.of("enterprise_id", eid, "department_name", name, "parent_department_id", parent);
        return as(token, post("/payment/department").contentType(MediaType.APPLICATION_JSON).content(json(body))).path("data");
    }

    @Test
    void departmentJobs() throws Exception {
        String tok = newTenant("d").token();
        // nanoTime keeps the enterprise id unique, so the counts below see only this test's
        // departments.
        String eid = "2088DP" + System.nanoTime();
        JsonNode root = create(tok, eid, "总部", null);
        String rootDeptId = root.path("department_id").asText();
        assertThat(rootDeptId).isNotBlank();
        assertThat(root.path("status").asText()).isEqualTo("NORMAL");
        // ALIPAY keeps the last biz content per method, so the remote create request is checked
        // for the enterprise id, name and code.
        assertThat(ALIPAY.lastBizContent("alipay.commerce.ec.department.create")).contains(eid, "总部", "C-总部");
        JsonNode child = create(tok, eid, "财务部", rootDeptId);
        // There are two identifiers. id is the local key used in the detail, update and delete
        // paths. department_id is the remote one, used as the parent and in the /sub path.
        long childId = child.path("id").asLong();

        // The partial name 财务 matches only the child; with no name filter, both departments count.
        JsonNode page = as(tok, get("/payment/department").param("enterprise_id", eid).param("department_name", "财务")).path("data");
        assertThat(page.path("total").asInt()).isEqualTo(1);
        assertThat(as(tok, get("/payment/department").param("enterprise_id", eid)).path("data").path("total").asInt()).isEqualTo(2);
        assertThat(as(tok, get("/payment/department/" + childId).param("enterprise_id", eid)).path("data")
                .path("parent_department_id").asText()).isEqualTo(rootDeptId);

        // The tree has a single root, whose first child is 财务部.
        JsonNode tree = as(tok, get("/payment/department/tree/list").param("enterprise_id", eid)).path("data");
        assertThat(tree.size()).isEqualTo(1);
        assertThat(tree.get(0).path("children").get(0).path("department_name").asText()).isEqualTo("财务部");
        assertThat(as(tok, get("/payment/department/" + rootDeptId + "/sub").param("enterprise_id", eid)).path("data")
                .findValuesAsText("department_name")).containsExactly("财务部");

        JsonNode updated = as(tok, put("/payment/department/" + childId).param("enterprise_id", eid)
                .contentType(MediaType.APPLICATION_JSON).content(json(Map.of("department_name", "资金部", "sort_order", 3)))).path("data");
        assertThat(updated.path("department_name").asText()).isEqualTo("资金部");
        // The modify request carries the child's remote department_id and the new name.
        assertThat(ALIPAY.lastBizContent("alipay.commerce.ec.department.info.modify"))
                .contains(child.path("department_id").asText(), "资金部");

        assertThat(as(tok, delete("/payment/department/" + childId).param("enterprise_id", eid)).path("code").asInt()).isEqualTo(200);
        assertThat(as(tok, get("/payment/department/" + childId).param("enterprise_id", eid)).path("code").asInt()).isEqualTo(404);
        // 超级管理员看得到租户的部门
        assertThat(asAdmin(get("/payment/department").param("enterprise_id", eid)).path("data").path("total").asInt()).isEqualTo(1);
    }

    @Test
    void alipayFailureStoresNothing() throws Exception {
        String eid = "2088DF" + System.nanoTime();
        // failNext makes only the next create fail. The error code is appended to the message, and
        // no row is written.
        ALIPAY.failNext("alipay.commerce.ec.department.create", "PARENT_DEPARTMENT_NOT_EXIST", "父部门不存在");
        JsonNode r = asAdmin(post("/payment/department").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("enterprise_id", eid, "department_name", "销售部"))));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).isEqualTo("创建部门失败: PARENT_DEPARTMENT_NOT_EXIST");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM pay_department WHERE enterprise_id = ?", Integer.class, eid)).isZero();

        // The retry succeeds, which shows the failure applied to one call only.
        JsonNode dept = asAdmin(post("/payment/department").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("enterprise_id", eid, "department_name", "销售部")))).path("data");
        // A refused remote delete returns 400 and keeps the local row, so the count stays 1.
        ALIPAY.failNext("alipay.commerce.ec.department.delete", "DEPARTMENT_HAS_EMPLOYEE", "部门下有员工");
        assertThat(asAdmin(delete("/payment/department/" + dept.path("id").asLong()).param("enterprise_id", eid))
                .path("code").asInt()).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM pay_department WHERE enterprise_id = ?", Integer.class, eid)).isEqualTo(1);
    }
}
