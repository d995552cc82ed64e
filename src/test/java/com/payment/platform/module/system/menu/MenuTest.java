/*
 * Integration tests for the menu tree, where type 1 is a directory, 2 a menu and 3 a button.
 * create posts a node with an optional parent_id and returns its id; status reads a node's status
 * from detail. Tests build a directory, menu and button chain under a unique name prefix, then
 * check tree filtering, update, cascading delete, status cascade, title uniqueness and
 * parent-child type rules.
 */
package com.payment.platform.module.system.menu;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** 菜单：树、详情、增改删（连同子孙）、状态级联（启用向上、停用向下）、父子类型规则 */
class MenuTest extends IntegrationTestBase {

    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    private long create(String title, int type, Long parentId) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap before parent_id may be added.
        Map<String, Object> body = new HashMap<>(Map.of("name", title, "title", title, "type", type, "order", 1));
        // Without parent_id the node is created at top level.
        if (parentId != null) {
            body.put("parent_id", parentId);
        }
        JsonNode r = send(post("/system/menu/create"), body);
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.at("/data/id").asLong();
    }

    private String status(long id) throws Exception {
        return asAdmin(get("/system/menu/detail/" + id)).at("/data/status").asText();
    }

    @Test
    void menuJobs() throws Exception {
        String n = "m" + System.nanoTime();
        long dir = create(n + "目录", 1, null);
        long menu = create(n + "菜单", 2, dir);
        long button = create(n + "按钮", 3, menu);

        // Filtering by the prefix returns one root, with the menu and the button nested two levels
        // down.
        JsonNode tree = asAdmin(get("/system/menu/tree").param("name", n));
        assertEquals(1, tree.path("data").size());
        assertEquals(n + "按钮", tree.at("/data/0/children/0/children/0/title").asText());
        // 父级被筛掉的节点作为根返回
        assertEquals(n + "按钮", asAdmin(get("/system/menu/tree").param("name", n + "按钮")).at("/data/0/title").asText());
        // Detail resolves the parent's title into parent_name.
        assertEquals(n + "目录", asAdmin(get("/system/menu/detail/" + menu)).at("/data/parent_name").asText());

        JsonNode upd = send(put("/system/menu/update/" + menu), Map.of("title", n + "菜单2", "type", 2,
                "parent_id", dir, "order", 5));
        assertEquals(5, upd.at("/data/order").asInt());

        // Deleting the directory removes its descendants too, so the button's detail gives 404.
        send(delete("/system/menu/delete"), List.of(dir));
        assertEquals(0, asAdmin(get("/system/menu/tree").param("name", n)).path("data").size());
        assertEquals(404, asAdmin(get("/system/menu/detail/" + button)).path("code").asInt());
    }

    @Test
    void statusCascadesDownOnDisableAndUpOnEnable() throws Exception {
        String n = "c" + System.nanoTime();
        long dir = create(n + "目录", 1, null);
        long menu = create(n + "菜单", 2, dir);
        long button = create(n + "按钮", 3, menu);

        // Setting the middle node to 1 pushes 1 down to the button and leaves the directory at 0.
        send(patch("/system/menu/available/setting"), Map.of("ids", List.of(menu), "status", "1"));
        assertEquals(List.of("0", "1", "1"), List.of(status(dir), status(menu), status(button)));

        // With all three at 1, setting the button to 0 pushes 0 up to the menu and the directory.
        send(patch("/system/menu/available/setting"), Map.of("ids", List.of(dir), "status", "1"));
        send(patch("/system/menu/available/setting"), Map.of("ids", List.of(button), "status", "0"));
        assertEquals(List.of("0", "0", "0"), List.of(status(dir), status(menu), status(button)));
    }

    @Test
    void topLevelTitleUniqueAmongTopLevelOnly() throws Exception {
        String n = "u" + System.nanoTime();
        // Title n under a directory does not block the same title at top level, but a second
        // top-level n is refused.
        create(n, 2, create(n + "目录", 1, null));
        create(n, 2, null);
        assertEquals(400, send(post("/system/menu/create"), Map.of("name", n, "title", n, "type", 2)).path("code").asInt());
    }

    @Test
    void parentChildTypeRules() throws Exception {
        String n = "r" + System.nanoTime();
        long dir = create(n + "目录", 1, null);
        // 目录下不能直接建按钮；顶级不能是按钮
        assertEquals(400, send(post("/system/menu/create"),
                Map.of("name", n, "title", n + "按钮", "type", 3, "parent_id", dir)).path("code").asInt());
        assertEquals(400, send(post("/system/menu/create"),
                Map.of("name", n, "title", n + "顶级按钮", "type", 3)).path("code").asInt());
        // 父级不能是自身或其下级
        long sub = create(n + "子目录", 1, dir);
        // A directory cannot take its own child, or itself, as its parent.
        assertEquals(400, send(put("/system/menu/update/" + dir), Map.of("type", 1, "parent_id", sub)).path("code").asInt());
        assertEquals(400, send(put("/system/menu/update/" + dir), Map.of("type", 1, "parent_id", dir)).path("code").asInt());
    }
}
