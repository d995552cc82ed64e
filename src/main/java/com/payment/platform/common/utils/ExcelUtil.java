/*
 * Converts between lists of field-keyed maps and .xlsx bytes. columnMapping ties field names to
 * header titles: exportToExcel writes columns in the mapping's iteration order, and
 * importFromExcel inverts the mapping to turn header titles back into field names.
 * getExcelTemplate builds a styled header row with POI and adds optional dropdown validation, and
 * buildMapping creates an insertion-ordered mapping from alternating arguments. Every I/O failure
 * is logged and rethrown as a RuntimeException.
 */
package com.payment.platform.common.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel 导入导出工具类。
 *
 * <p>核心功能：
 * <ul>
 *   <li>{@link #importFromExcel} — 解析 Excel 字节数组为 Map 列表</li>
 *   <li>{@link #exportToExcel} — 将数据列表和列映射导出为 Excel 字节数组</li>
 *   <li>{@link #getExcelTemplate} — 生成带下拉验证的标准导入模板</li>
 * </ul>
 *
 * <p>所有方法均为静态方法，无需实例化。
 */
public final class ExcelUtil {

    private static final Logger log = LoggerFactory.getLogger(ExcelUtil.class);

    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private ExcelUtil() {
    }

    /**
     * 导出数据到 Excel。
     *
     * @param data          数据列表，每项为 Map
     * @param columnMapping 列名映射，key=数据字段名，value=Excel 列头
     * @return Excel 文件字节数组
     */
    public static byte[] exportToExcel(List<Map<String, Object>> data, Map<String, String> columnMapping) {
        if (columnMapping == null || columnMapping.isEmpty()) {
            throw new IllegalArgumentException("columnMapping 不能为空");
        }

        // 构建 EasyExcel 列头
        List<List<String>> heads = new ArrayList<>();
        // Snapshotting the keys fixes the column order for both heads and rows. A LinkedHashMap,
        // such as buildMapping returns, keeps insertion order; a HashMap gives no defined order.
        List<String> keys = new ArrayList<>(columnMapping.keySet());
        for (String key : keys) {
            // Each column's head is a one-element list, so the sheet gets a single header row.
            heads.add(List.of(columnMapping.get(key)));
        }

        // 构建数据行
        List<List<Object>> rows = new ArrayList<>();
        // data must not be null. An empty list yields a file containing only the header row.
        for (Map<String, Object> row : data) {
            List<Object> r = new ArrayList<>(keys.size());
            for (String key : keys) {
                // A missing field becomes an empty cell text, but a field present with a null
                // value stays null.
                r.add(row.getOrDefault(key, ""));
            }
            rows.add(r);
        }

        // doWrite finishes the workbook into bos, so the bytes are complete when toByteArray runs.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            EasyExcel.write(bos)
                    .head(heads)
                    .sheet("Sheet1")
                    .doWrite(rows);
            return bos.toByteArray();
        } catch (IOException e) {
            log.error("Excel 导出失败", e);
            throw new RuntimeException("Excel 导出失败", e);
        }
    }

    /**
     * 从 Excel 字节数组导入数据。
     *
     * @param fileBytes      Excel 文件字节数组
     * @param columnMapping  列名映射，key=数据字段名，value=Excel 列头
     * @return 数据行列表，每项为 Map
     */
    public static List<Map<String, Object>> importFromExcel(byte[] fileBytes, Map<String, String> columnMapping) {
        if (columnMapping == null || columnMapping.isEmpty()) {
            throw new IllegalArgumentException("columnMapping 不能为空");
        }

        // 构建反向映射：Excel 列头 → 数据字段名
        Map<String, String> reverseMapping = new LinkedHashMap<>();
        // When two fields share a title, the later entry wins, and the earlier field is never
        // filled on import.
        for (Map.Entry<String, String> e : columnMapping.entrySet()) {
            reverseMapping.put(e.getValue(), e.getKey());
        }

        // The listener appends rows here while doRead runs. The read is synchronous, so the list
        // is complete before return.
        List<Map<String, Object>> result = new ArrayList<>();

        try (ByteArrayInputStream bis = new ByteArrayInputStream(fileBytes)) {
            // Rows arrive as column index → cell text. sheet() with no argument reads the first
            // sheet.
            EasyExcel.read(bis, new AnalysisEventListener<Map<Integer, String>>() {
                // Stays null until a header is parsed, and invoke drops any row seen before that.
                private List<String> headerKeys = null;

                @Override
                public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
                    headerKeys = new ArrayList<>();
                    // Slots are sized by the highest header column. For example, titles in columns
                    // 0 and 3 give four slots with nulls at 1 and 2, so slot indexes match cell
                    // indexes.
                    int maxCol = headMap.keySet().stream().max(Integer::compareTo).orElse(-1);
                    for (int i = 0; i <= maxCol; i++) {
                        ReadCellData<?> cell = headMap.get(i);
                        String title = (cell != null) ? cell.getStringValue() : null;
                        // Titles are trimmed before lookup. An unknown title maps to null, so that
                        // column is ignored.
                        headerKeys.add(title != null ? reverseMapping.get(title.trim()) : null);
                    }
                }

                @Override
                public void invoke(Map<Integer, String> rowData, AnalysisContext context) {
                    if (headerKeys == null || rowData == null) return;
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> cell : rowData.entrySet()) {
                        int idx = cell.getKey();
                        // Cells beyond the header width or under an unmapped header are dropped.
                        if (idx < headerKeys.size() && headerKeys.get(idx) != null) {
                            row.put(headerKeys.get(idx), cell.getValue());
                        }
                    }
                    // A row with no cell in a mapped column is not added to the result.
                    if (!row.isEmpty()) {
                        result.add(row);
                    }
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    // no-op
                }
            }).sheet().doRead();
        } catch (IOException e) {
            // Logs the failure before rethrowing it unchecked.
            log.error("Excel 导入失败", e);
            throw new RuntimeException("Excel 导入失败", e);
        }

        return result;
    }

    /**
     * 生成 Excel 模板（含下拉验证）。
     *
     * @param headers        列头
     * @param selectorHeaders 需要设置下拉验证的列头
     * @param options        下拉选项，每项为列头→可选值列表
     * @return Excel 文件字节数组
     */
    public static byte[] getExcelTemplate(List<String> headers,
                                          List<String> selectorHeaders,
                                          List<Map<String, List<String>>> options) {
        // try-with-resources closes the workbook even when writing fails.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("Sheet1");

            // 表头样式
            CellStyle headerStyle = wb.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);

            XSSFRow row = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(headers.get(i));
                cell.setCellStyle(headerStyle);
                // POI measures width in 1/256 of a character, so 3072/256 = 12.
                sheet.setColumnWidth(i, 3072); // 约 12 字符宽
            }

            // 下拉验证
            if (selectorHeaders != null && options != null) {
                XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
                for (String selHeader : selectorHeaders) {
                    // indexOf matches the first identical header, and a selector header not found
                    // in headers is skipped.
                    int colIdx = headers.indexOf(selHeader);
                    if (colIdx < 0) continue;

                    List<String> optList = null;
                    // The first map in options that contains the header supplies its list; later
                    // maps are ignored.
                    for (Map<String, List<String>> opt : options) {
                        if (opt.containsKey(selHeader)) {
                            optList = opt.get(selHeader);
                            break;
                        }
                    }
                    // No validation is added when a header has no options or an empty list.
                    if (optList == null || optList.isEmpty()) continue;

                    String[] arr = optList.toArray(new String[0]);
                    DataValidationConstraint constraint = helper.createExplicitListConstraint(arr);
                    // Zero-based rows 1 to 1048575 cover every row below the header, up to the
                    // last row of an .xlsx sheet.
                    CellRangeAddressList range = new CellRangeAddressList(1, 1048575, colIdx, colIdx);
                    DataValidation validation = helper.createValidation(constraint, range);
                    validation.setSuppressDropDownArrow(true);
                    // The error box makes Excel reject typed values that are not in the list.
                    validation.setShowErrorBox(true);
                    sheet.addValidationData(validation);
                }
            }

            // The workbook is written into bos before the outer try closes it.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                wb.write(bos);
                return bos.toByteArray();
            }
        } catch (IOException e) {
            log.error("生成 Excel 模板失败", e);
            throw new RuntimeException("生成 Excel 模板失败", e);
        }
    }

    /**
     * 构建列映射（便捷方法）。
     */
    public static Map<String, String> buildMapping(String... pairs) {
        // A LinkedHashMap keeps the argument order, which becomes the export column order.
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments alternate field and title. For example, ("name","姓名","age","年龄") gives name→姓名
        // and age→年龄. An odd count throws ArrayIndexOutOfBoundsException at the last field, and a
        // repeated field keeps its first position but takes the last title.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
