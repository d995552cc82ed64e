/*
 * Drives the file-manager endpoints under the upload root. Before each test, makeDir creates a
 * nanoTime-named folder. The test then uploads, lists, copies, moves, renames, exports and deletes
 * inside it through the upload, names, jsonPost and code helpers. Paths that leave the root and
 * extensions outside the whitelist must be answered with code 400.
 */
package com.payment.platform.module.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 文件管理：上传、列表、下载、移动、复制、重命名、建目录、导出、删除，以及路径与扩展名规则
 */
class ResourceFileTest extends IntegrationTestBase {

    /**
     * Relative path of this test's folder; it is reset before every test, so tests never share
     * files.
     */
    private String dir;

    @BeforeEach
    void makeDir() throws Exception {
        dir = "t" + System.nanoTime();
        assertThat(asAdmin(jsonPost("/monitor/resource/create-dir", Map.of("dir_name", dir))).path("code").asInt())
                .isEqualTo(200);
    }

    @Test
    void uploadKeepsNameAndListsWithUrlAndSize() throws Exception {
        // The name keeps its space and non-ASCII characters. file_path is relative to the upload
        // root, file_url adds the /static/upload/ prefix, and the 5 bytes of "hello" display as "5
        // B".
        JsonNode vo = upload("报告 v1.txt", "hello").path("data");
        assertThat(vo.path("file_name").asText()).isEqualTo("报告 v1.txt");
        assertThat(vo.path("file_path").asText()).isEqualTo(dir + "/报告 v1.txt");
        assertThat(vo.path("file_url").asText()).isEqualTo("/static/upload/" + dir + "/报告 v1.txt");
        assertThat(vo.path("file_size_display").asText()).isEqualTo("5 B");

        // 同名再传：加序号，扩展名保留
        assertThat(upload("报告 v1.txt", "again").path("data").path("file_name").asText()).isEqualTo("报告 v1_1.txt");

        // Two entries: the original and the _1 copy.
        JsonNode list = asAdmin(get("/monitor/resource/list").param("path", dir)).path("data");
        assertThat(list).hasSize(2);
    }

    @Test
    void downloadReturnsTheFile() throws Exception {
        upload("a.csv", "x,y");
        // Uses mvc directly because the body is the raw file, not the JSON envelope that asAdmin
        // parses.
        MockHttpServletResponse res = mvc.perform(get("/monitor/resource/download").param("path", dir + "/a.csv")
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse();
        assertThat(res.getStatus()).isEqualTo(200);
        assertThat(res.getHeader("Content-Disposition")).contains("a.csv");
        assertThat(res.getContentAsString(StandardCharsets.UTF_8)).isEqualTo("x,y");
    }

    @Test
    void moveCopyRenameExportDelete() throws Exception {
        // Copying to sub/b.txt brings sub into existence, the move turns a.txt into c.txt, and the
        // rename makes it d.txt. The listing must give sub before d.txt, because containsExactly
        // checks order.
        upload("a.txt", "1");
        assertThat(code(jsonPost("/monitor/resource/copy",
                Map.of("source_path", dir + "/a.txt", "target_path", dir + "/sub/b.txt")))).isEqualTo(200);
        assertThat(code(jsonPost("/monitor/resource/move",
                Map.of("source_path", dir + "/a.txt", "target_path", dir + "/c.txt")))).isEqualTo(200);
        assertThat(code(jsonPost("/monitor/resource/rename",
                Map.of("old_path", dir + "/c.txt", "new_name", "d.txt")))).isEqualTo(200);
        assertThat(names(dir)).containsExactly("sub", "d.txt");
        assertThat(names(dir + "/sub")).containsExactly("b.txt");

        // At this point, exporting the folder returns two entries.
        JsonNode export = asAdmin(jsonPost("/monitor/resource/export", Map.of("path", dir))).path("data");
        assertThat(export).hasSize(2);

        // The body is a JSON array of paths. Deleting sub also removes the b.txt inside it, which
        // leaves the folder empty.
        asAdmin(delete("/monitor/resource/delete").contentType(MediaType.APPLICATION_JSON)
                .content(json(List.of(dir + "/sub", dir + "/d.txt"))));
        assertThat(names(dir)).isEmpty();
        // 上传根目录本身不能删除
        assertThat(code(delete("/monitor/resource/delete").contentType(MediaType.APPLICATION_JSON)
                .content(json(List.of("/"))))).isEqualTo(400);
        // The refused root delete left the test folder in place.
        assertThat(names("")).contains(dir);
    }

    @Test
    void pathLeavingTheFolderIsRefused() throws Exception {
        // Each escape attempt, whether through list, download or a move target, gets code 400.
        assertThat(asAdmin(get("/monitor/resource/list").param("path", "../")).path("code").asInt()).isEqualTo(400);
        assertThat(asAdmin(get("/monitor/resource/download").param("path", dir + "/../../pom.xml"))
                .path("code").asInt()).isEqualTo(400);
        assertThat(code(jsonPost("/monitor/resource/move",
                Map.of("source_path", dir, "target_path", "../escaped")))).isEqualTo(400);
        // 名称中的路径成分被替换，不会离开目录
        assertThat(code(jsonPost("/monitor/resource/create-dir",
                Map.of("parent_path", dir, "dir_name", "../../x")))).isEqualTo(200);
        // The ../../x name is accepted but rewritten, and it ends up as the folder's only entry,
        // with a file_ prefix.
        assertThat(names(dir)).singleElement().asString().startsWith("file_");
    }

    @Test
    void extensionOutsideWhitelistIsRefused() throws Exception {
        JsonNode res = upload("run.exe", "MZ");
        assertThat(res.path("code").asInt()).isEqualTo(400);
        // The refusal message names the offending extension.
        assertThat(res.path("msg").asText()).contains(".exe");
        // A name without an extension is refused, while upper-case .PNG passes, so the whitelist
        // check ignores case. pic.PNG is then the only entry, showing that the refused uploads
        // left no files.
        assertThat(upload("noext", "x").path("code").asInt()).isEqualTo(400);
        assertThat(upload("pic.PNG", "x").path("code").asInt()).isEqualTo(200);
        assertThat(names(dir)).containsExactly("pic.PNG");
    }

    /**
     * Posts one multipart part named file into the test folder and returns the whole envelope, so
     * callers can read code and msg as well as data.
     */
    private JsonNode upload(String name, String content) throws Exception {
        return asAdmin(multipart("/monitor/resource/upload")
                .file(new MockMultipartFile("file", name, "application/octet-stream",
                        content.getBytes(StandardCharsets.UTF_8)))
                .param("path", dir));
    }

    /**
     * findValuesAsText gathers every file_name under data in listing order; an empty path lists
     * the upload root.
     */
    private List<String> names(String path) throws Exception {
        return asAdmin(get("/monitor/resource/list").param("path", path)).path("data")
                .findValuesAsText("file_name");
    }

    private MockHttpServletRequestBuilder jsonPost(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    /**
     * Returns only the envelope code of an admin request.
     */
    private int code(MockHttpServletRequestBuilder request) throws Exception {
        return asAdmin(request).path("code").asInt();
    }
}
