/*
 * Tests points accounts and their records as the admin of a tenant made fresh before each test.
 * setUpTenant sets the tenant id, token and an enterprise id; asTenant and send attach the token
 * and JSON body, and createAccount opens an account for that enterprise. Tests cover CRUD, add,
 * deduct and check with the records they write, refusal of bad amounts, a rule update racing a raw
 * SQL add, and isolation between tenants.
 */
package com.payment.platform.module.payment.points;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 积分账户与积分流水：以新建租户的租户管理员身份调用接口。
 */
class PointsTest extends IntegrationTestBase {

    /**
     * These three fields are reset by setUpTenant, which one test calls again mid-test to switch
     * tenant.
     */
    private long tenantId;
    private String tenantToken;
    private String enterpriseId;

    @BeforeEach
    void setUpTenant() throws Exception {
        long n = System.nanoTime();
        // newTenant returns the tenant's id and login token.
        Tenant t = newTenant("pt");
        tenantId = t.id();
        tenantToken = t.token();
        // The enterprise id is not inserted into any table here; it is only used in bodies and
        // filters.
        enterpriseId = "E" + n;
    }

    private JsonNode asTenant(MockHttpServletRequestBuilder request) throws Exception {
        return as(tenantToken, request);
    }

    private JsonNode send(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return asTenant(request.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    /**
     * Fails with the response text as message when the code is not 200, otherwise returns the new
     * account id.
     */
    private long createAccount(int points) throws Exception {
        // 不传 tenant_id：取登录用户的租户
        JsonNode r = send(post("/payment/points"), Map.of("enterprise_id", enterpriseId, "points", points));
        assertThat(r.path("code").asInt()).as(r.toString()).isEqualTo(200);
        return r.path("data").path("id").asLong();
    }

    private static BigDecimal points(JsonNode r) {
        // A BigDecimal lets isEqualByComparingTo ignore scale, so 5 equals 5.00.
        return r.path("data").path("points").decimalValue();
    }

    @Test
    void createListDetailUpdateDelete() throws Exception {
        long id = createAccount(0);
        JsonNode detail = asTenant(get("/payment/points/" + id));
        assertThat(detail.path("data").path("status").asText()).isEqualTo("ACTIVE");
        // tenant_id was filled from the login, since createAccount did not send it.
        assertThat(detail.path("data").path("tenant_id").asLong()).isEqualTo(tenantId);

        assertThat(asTenant(get("/payment/points").param("enterprise_id", enterpriseId))
                .path("data").path("total").asLong()).isEqualTo(1);
        assertThat(asTenant(get("/payment/points").param("enterprise_id", enterpriseId + "x"))
                .path("data").path("total").asLong()).isZero();
        // The fresh tenant's only account is ACTIVE, so the FROZEN filter finds none.
        assertThat(asTenant(get("/payment/points").param("status", "FROZEN"))
                .path("data").path("total").asLong()).isZero();
        assertThat(asTenant(get("/payment/points/tenant/" + tenantId)).path("data").path("id").asLong()).isEqualTo(id);

        // An update can set points directly, from 0 to 5, and freeze the account in one call.
        JsonNode updated = send(put("/payment/points/" + id), Map.of("points", 5, "rule", "每月清零", "status", "FROZEN"));
        assertThat(points(updated)).isEqualByComparingTo("5");
        assertThat(updated.path("data").path("rule").asText()).isEqualTo("每月清零");
        // Adding to the frozen account is refused.
        assertThat(send(post("/payment/points/" + id + "/add"), Map.of("points", 1)).path("msg").asText()).contains("冻结");
        // Setting points through the update wrote one RECHARGE record holding balance 5.
        JsonNode records = asTenant(get("/payment/points/records").param("business_type", "RECHARGE")
                .param("enterprise_id", enterpriseId));
        assertThat(records.path("data").path("total").asLong()).isEqualTo(1);
        assertThat(records.path("data").path("items").get(0).path("balance").decimalValue()).isEqualByComparingTo("5");

        assertThat(asTenant(delete("/payment/points/" + id)).path("code").asInt()).isEqualTo(200);
        assertThat(asTenant(get("/payment/points/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void addDeductCheckAndRecords() throws Exception {
        long id = createAccount(0);
        // Map.of is immutable; the same map serves the add call.
        Map<String, Object> change = Map.of("points", 100, "enterprise_id", enterpriseId, "employee_id", "emp1");
        assertThat(points(send(post("/payment/points/" + id + "/add"), change))).isEqualByComparingTo("100");
        JsonNode deducted = send(post("/payment/points/" + id + "/deduct"),
                Map.of("points", 30, "enterprise_id", enterpriseId, "employee_id", "emp1", "business_id", "T1"));
        // 100 minus 30 leaves 70.
        assertThat(points(deducted)).isEqualByComparingTo("70");

        // Asking for exactly the balance, 70, counts as sufficient; 70.01 does not, so fractions
        // are compared.
        assertThat(send(post("/payment/points/" + id + "/check"), Map.of("points", 70))
                .path("data").path("sufficient").asBoolean()).isTrue();
        assertThat(send(post("/payment/points/" + id + "/check"), Map.of("points", 70.01))
                .path("data").path("sufficient").asBoolean()).isFalse();

        JsonNode records = asTenant(get("/payment/points/records").param("enterprise_id", enterpriseId)
                .param("employee_id", "emp1").param("type", "DEDUCT"));
        assertThat(records.path("data").path("total").asLong()).isEqualTo(1);
        JsonNode record = records.path("data").path("items").get(0);
        // A deduct carrying business_id is recorded with business_type TRANSFER.
        assertThat(record.path("business_type").asText()).isEqualTo("TRANSFER");
        assertThat(record.path("business_id").asText()).isEqualTo("T1");
        assertThat(record.path("balance").decimalValue()).isEqualByComparingTo("70");
        // Two records, the add and the deduct; check calls write none.
        assertThat(asTenant(get("/payment/points/records").param("enterprise_id", enterpriseId))
                .path("data").path("total").asLong()).isEqualTo(2);
    }

    @Test
    void ruleUpdateKeepsAConcurrentAdd() throws Exception {
        long id = createAccount(50);
        // 另一事务为该账户原子加 10 积分、尚未提交时修改规则：规则的写入等它提交后执行
        try (Connection other = jdbc.getDataSource().getConnection();
             PreparedStatement add = other.prepareStatement("UPDATE pay_points SET points = points + 10 WHERE id = ?")) {
            // With autocommit off, the row lock from the update below is held until commit.
            other.setAutoCommit(false);
            add.setLong(1, id);
            add.executeUpdate();
            // The PUT runs on another thread because it blocks on that row lock.
            FutureTask<JsonNode> update = new FutureTask<>(() -> send(put("/payment/points/" + id), Map.of("rule", "r")));
            new Thread(update).start();
            // Checks every 20 ms until some session in the database waits on a lock or the PUT
            // finishes, then commits.
            while (!update.isDone() && jdbc.queryForObject("SELECT count(*) FROM pg_stat_activity WHERE datname = "
                    + "current_database() AND wait_event_type = 'Lock'", Integer.class) == 0) {
                Thread.sleep(20);
            }
            other.commit();
            // The PUT only completes after the commit and still applies the new rule.
            assertThat(update.get().path("data").path("rule").asText()).isEqualTo("r");
        }
        // 50 plus 10 is 60: the rule update did not write back the 50 read before the lock.
        assertThat(points(asTenant(get("/payment/points/" + id)))).isEqualByComparingTo("60");
    }

    @Test
    void deductRefusedBelowZeroAndNonPositiveAmounts() throws Exception {
        long id = createAccount(10);
        // 10.01 is more than the 10 held, so the deduct is refused and the balance stays 10.
        JsonNode r = send(post("/payment/points/" + id + "/deduct"), Map.of("points", 10.01));
        assertThat(r.path("code").asInt()).isEqualTo(400);
        assertThat(r.path("msg").asText()).contains("积分不足");
        assertThat(points(asTenant(get("/payment/points/" + id)))).isEqualByComparingTo("10");
        // Zero and negative amounts are refused with 400 for add and deduct alike.
        assertThat(send(post("/payment/points/" + id + "/add"), Map.of("points", 0)).path("code").asInt()).isEqualTo(400);
        assertThat(send(post("/payment/points/" + id + "/deduct"), Map.of("points", -1)).path("code").asInt())
                .isEqualTo(400);
        // Refused operations write no records.
        assertThat(asTenant(get("/payment/points/records").param("enterprise_id", enterpriseId))
                .path("data").path("total").asLong()).isZero();
    }

    @Test
    void otherTenantsAccountIsRefused() throws Exception {
        long id = createAccount(50);
        // 超级管理员（平台租户）能看到该账户，但不能为其他租户增减积分
        JsonNode add = asAdmin(post("/payment/points/" + id + "/add").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("points", 1))));
        // The admin is refused with 403 for add, deduct, update and delete on this tenant's
        // account.
        assertThat(add.path("code").asInt()).isEqualTo(403);
        JsonNode deduct = asAdmin(post("/payment/points/" + id + "/deduct").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("points", 1))));
        assertThat(deduct.path("code").asInt()).isEqualTo(403);
        assertThat(asAdmin(put("/payment/points/" + id).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("rule", "x")))).path("code").asInt()).isEqualTo(403);
        assertThat(asAdmin(delete("/payment/points/" + id)).path("code").asInt()).isEqualTo(403);

        // 另一租户的管理员看不到该账户，也不能在其租户下建账户
        long first = tenantId;
        // Switches every field to a second tenant; first keeps the old tenant id.
        setUpTenant();
        // The other tenant gets 404, not 403: the account is invisible to it.
        assertThat(send(post("/payment/points/" + id + "/deduct"), Map.of("points", 1)).path("code").asInt())
                .isEqualTo(404);
        // The tenant_id in the body is ignored and the row goes to the caller's tenant.
        long own = send(post("/payment/points"), Map.of("enterprise_id", enterpriseId, "tenant_id", first))
                .path("data").path("id").asLong();
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM pay_points WHERE id = ?", Long.class, own)).isEqualTo(tenantId);
        // After all the refused calls the first account still holds 50.
        assertThat(jdbc.queryForObject("SELECT points FROM pay_points WHERE id = ?", BigDecimal.class, id))
                .isEqualByComparingTo("50");
    }
}
