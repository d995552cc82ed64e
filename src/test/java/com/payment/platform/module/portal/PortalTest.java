/*
 * Tests admin CRUD of portal applications, batch status changes and the plugin list through send,
 * which adds a JSON body and the admin token.
 */
package com.payment.platform.module.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** 应用门户：增删改查、启停、插件列表 */
class PortalTest extends IntegrationTestBase {

    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    @Test
    void portalJobs() throws Exception {
        String name = "应用" + System.nanoTime();
        JsonNode created = send(post("/application/portal/create"),
                Map.of("name", name, "access_url", "http://127.0.0.1/app", "icon_url", "/icon.png"));
        assertEquals(200, created.path("code").asInt(), created.toString());
        // at takes a JSON pointer, so "/data/id" reads the id under data.
        long id = created.at("/data/id").asLong();

        assertEquals("http://127.0.0.1/app", asAdmin(get("/application/portal/detail/" + id)).at("/data/access_url").asText());
        // page_size 1000 keeps the new application on the first page.
        assertTrue(asAdmin(get("/application/portal/list").param("page_size", "1000")).at("/data/items")
                .findValuesAsText("name").contains(name));
        assertEquals(name + "改", send(put("/application/portal/update/" + id), Map.of("name", name + "改"))
                .at("/data/name").asText());
        // Status goes as the string "1" for a list of ids, and the detail then reports "1".
        send(patch("/application/portal/available/setting"), Map.of("ids", List.of(id), "status", "1"));
        assertEquals("1", asAdmin(get("/application/portal/detail/" + id)).at("/data/status").asText());

        // Delete takes the list of ids as the body.
        send(delete("/application/portal/delete"), List.of(id));
        assertEquals(404, asAdmin(get("/application/portal/detail/" + id)).path("code").asInt());
    }

    @Test
    void plugins() throws Exception {
        // The plugin list must include one named "payment".
        assertTrue(asAdmin(get("/application/portal/plugins")).path("data").findValuesAsText("name").contains("payment"));
    }
}
