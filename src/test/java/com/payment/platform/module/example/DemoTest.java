/*
 * Drives the example demo module through HTTP as the super admin: create, list, detail, update and
 * delete, rejection of duplicate and blank names, batch status switching, Excel export, and
 * template download followed by import. Names carry a nanoTime suffix so each test only finds its
 * own rows in a shared database, and some results are checked directly in example_demo through
 * JdbcTemplate.
 */
package com.payment.platform.module.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 示例模块：增删改查、启停、导出、模板下载与导入
 */
class DemoTest extends IntegrationTestBase {

    /**
     * Content type expected for both the export and the template download.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    void createListDetailUpdateDelete() throws Exception {
        String name = "demo" + System.nanoTime();
        JsonNode created = asAdmin(jsonBody(post("/example/demo/create"), Map.of("name", name, "order", 3)));
        assertThat(created.path("code").asInt()).isEqualTo(200);
        long id = created.path("data").path("id").asLong();

        // Filtering by the unique name must match exactly the one row just created.
        JsonNode page = asAdmin(get("/example/demo/list").param("name", name)).path("data");
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(asAdmin(get("/example/demo/detail/" + id)).path("data").path("order").asInt()).isEqualTo(3);

        // The update response carries the updated record, so the new values are checked without a
        // second read.
        JsonNode updated = asAdmin(jsonBody(put("/example/demo/update/" + id),
                Map.of("name", name + "x", "order", 7, "description", "改")));
        assertThat(updated.path("data").path("name").asText()).isEqualTo(name + "x");
        assertThat(updated.path("data").path("order").asInt()).isEqualTo(7);

        // Delete takes a JSON array of ids in the body; afterwards the detail lookup must answer
        // 404.
        asAdmin(jsonBody(delete("/example/demo/delete"), List.of(id)));
        assertThat(asAdmin(get("/example/demo/detail/" + id)).path("code").asInt()).isEqualTo(404);
    }

    @Test
    void duplicateNameAndBlankNameRefused() throws Exception {
        String name = "dup" + System.nanoTime();
        asAdmin(jsonBody(post("/example/demo/create"), Map.of("name", name)));
        JsonNode again = asAdmin(jsonBody(post("/example/demo/create"), Map.of("name", name)));
        assertThat(again.path("code").asInt()).isEqualTo(400);
        assertThat(again.path("msg").asText()).contains("已存在");
        // A name of one space must be refused, but the exact error code is not fixed.
        assertThat(asAdmin(jsonBody(post("/example/demo/create"), Map.of("name", " "))).path("code").asInt())
                .isNotEqualTo(200);
    }

    @Test
    void enableDisable() throws Exception {
        long a = create("st" + System.nanoTime());
        long b = create("st" + System.nanoTime());
        // Status "1" is set on both rows in one call and then read back from the table.
        JsonNode res = asAdmin(jsonBody(patch("/example/demo/available/setting"), Map.of("ids", List.of(a, b), "status", "1")));
        assertThat(res.path("code").asInt()).isEqualTo(200);
        assertThat(jdbc.queryForList("SELECT status FROM example_demo WHERE id IN (?, ?)", String.class, a, b))
                .containsOnly("1");
        // An id that does not exist gives 404, while an empty id list with no status gives 400.
        assertThat(asAdmin(jsonBody(patch("/example/demo/available/setting"), Map.of("ids", List.of(-1L), "status", "0")))
                .path("code").asInt()).isEqualTo(404);
        assertThat(asAdmin(jsonBody(patch("/example/demo/available/setting"), Map.of("ids", List.of())))
                .path("code").asInt()).isEqualTo(400);
    }

    @Test
    void exportReturnsXlsxWithRows() throws Exception {
        String name = "exp" + System.nanoTime();
        create(name);
        // Export uses the same name filter, so the sheet should hold one header row and one data
        // row.
        MockHttpServletResponse res = file(jsonBody(post("/example/demo/export"), Map.of("name", name)));
        assertThat(res.getContentType()).isEqualTo(XLSX);
        assertThat(res.getHeader("Content-Disposition")).contains(".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(1).getStringCellValue()).isEqualTo("名称");
            // getLastRowNum is zero-based, so 1 means exactly one data row below the header.
            assertThat(sheet.getLastRowNum()).isEqualTo(1);
            assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo(name);
            // Status is exported as a label; the row was created without a status and shows as
            // "正常".
            assertThat(sheet.getRow(1).getCell(3).getStringCellValue()).isEqualTo("正常");
        }
    }

    @Test
    void templateThenImport() throws Exception {
        // The template's first column is the name, unlike the export, where the name is in column
        // 1.
        MockHttpServletResponse tpl = file(post("/example/demo/download/template"));
        assertThat(tpl.getContentType()).isEqualTo(XLSX);
        String name = "imp" + System.nanoTime();
        byte[] filled;
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(tpl.getContentAsByteArray()));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("名称");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue(name);
            // Order is written as a numeric cell and status as its label, which the import maps to
            // "1" in the table.
            row.createCell(1).setCellValue(4);
            row.createCell(2).setCellValue("停用");
            row.createCell(3).setCellValue("导入");
            wb.write(out);
            filled = out.toByteArray();
        }
        MockMultipartFile upload = new MockMultipartFile("file", "demo.xlsx", XLSX, filled);
        assertThat(asAdmin(multipart("/example/demo/import").file(upload)).path("code").asInt()).isEqualTo(200);
        // "order" is quoted because it is an SQL keyword.
        Map<String, Object> row = jdbc.queryForMap(
                "SELECT \"order\", status, description FROM example_demo WHERE name = ?", name);
        assertThat(row).containsEntry("order", 4).containsEntry("status", "1").containsEntry("description", "导入");

        // 再次导入同名记录被拒绝
        JsonNode again = asAdmin(multipart("/example/demo/import").file(upload));
        assertThat(again.path("code").asInt()).isEqualTo(400);
        // The second import of the same file must fail with a message that names the duplicate.
        assertThat(again.path("msg").asText()).contains(name);
    }

    private long create(String name) throws Exception {
        return asAdmin(jsonBody(post("/example/demo/create"), Map.of("name", name))).path("data").path("id").asLong();
    }

    /**
     * Serialises the body with the shared ObjectMapper and marks the request as JSON.
     */
    private MockHttpServletRequestBuilder jsonBody(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    /**
     * Returns the raw response rather than parsed JSON, since export and template bodies are
     * binary workbooks.
     */
    private MockHttpServletResponse file(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", "Bearer " + adminToken())).andReturn().getResponse();
    }
}
