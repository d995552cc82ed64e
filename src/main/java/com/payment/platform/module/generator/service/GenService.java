/*
 * Imports PostgreSQL table metadata from the current schema into gen_table and gen_table_column
 * rows, lets users edit the generation settings, and keeps stored columns in step with the live
 * catalog. It also renders six Java source files per table from classpath templates, either for
 * preview or to be written under outputPath. importTable reads the catalog through readColumns;
 * createTable first runs DDL and then calls importTable. syncTableByName and previewTableSync
 * share diff. render builds template variables from the stored columns and the primary key chosen
 * by pkColumn. Each operation that works by name expects the table to be imported first, and
 * requireTableByName throws 404 otherwise.
 */
package com.payment.platform.module.generator.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.generator.dto.GenCodeResultDTO;
import com.payment.platform.module.generator.dto.GenTableVO;
import com.payment.platform.module.generator.entity.GenTableColumnEntity;
import com.payment.platform.module.generator.entity.GenTableEntity;
import com.payment.platform.module.generator.mapper.GenTableColumnMapper;
import com.payment.platform.module.generator.mapper.GenTableMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 代码生成 Service
 * <p>数据库目录（pg_catalog）查询与建表语句经 {@link JdbcTemplate} 执行，不经过 MyBatis 的租户拦截器；
 * gen_table / gen_table_column 与其他业务表一样带 tenant_id，由拦截器按租户隔离。</p>
 * <p>生成的源码形如示例模块 module/example/demo，模板位于 classpath:generator/*.java.tpl，
 * 以 ${name} 占位符做纯文本替换。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GenService {

    /** 当前模式下可导入的表（普通表与分区表） */
    private static final String DB_TABLES_SQL = "SELECT c.relname AS table_name, obj_description(c.oid, 'pg_class') AS table_comment "
            + "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE n.nspname = current_schema() AND c.relkind IN ('r', 'p') AND NOT c.relispartition";

    /** 表的字段：类型、长度、默认值、主键、自增、可空、唯一与注释 */
    private static final String COLUMNS_SQL = "SELECT a.attname AS column_name, col_description(c.oid, a.attnum) AS column_comment, "
            + "t.typname AS column_type, format_type(a.atttypid, a.atttypmod) AS full_type, "
            + "pg_get_expr(d.adbin, d.adrelid) AS column_default, NOT a.attnotnull AS is_nullable, "
            + "(a.attidentity <> '' OR COALESCE(pg_get_expr(d.adbin, d.adrelid), '') LIKE 'nextval(%') AS is_increment, "
            + "EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid AND i.indisprimary AND a.attnum = ANY (i.indkey)) AS is_pk, "
            + "EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid AND i.indisunique AND NOT i.indisprimary "
            + "AND i.indnatts = 1 AND i.indkey[0] = a.attnum) AS is_unique "
            + "FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "JOIN pg_type t ON t.oid = a.atttypid LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum "
            + "WHERE n.nspname = current_schema() AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";

    /** 单条 CREATE TABLE 语句，组 1 为表名（可带引号） */
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(?:(?:\"[^\"]+\"|\\w+)\\.)?(\"[^\"]+\"|\\w+)\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    /**
     * A letter or underscore followed by word characters. Module, business and class names and
     * edited field names are checked against it, so names with dots, hyphens, spaces or a leading
     * digit are refused.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_]\\w*");

    /**
     * A dotted chain of identifiers, such as com.payment.platform.module. An empty string, a
     * leading or trailing dot, or two dots in a row do not match.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");

    /** 审计字段：由基类/拦截器维护，不参与新增、编辑与查询 */
    private static final Set<String> AUDIT_COLUMNS = Set.of("uuid", "created_time", "updated_time", "created_id", "updated_id", "tenant_id");

    /** 来自数据库的字段属性：同步时以数据库为准，编辑时不可改；其余为用户的生成设置 */
    private static final List<String> DB_ATTRS = List.of("columnComment", "columnType", "columnLength", "columnDefault",
            "isPk", "isIncrement", "isNullable", "isUnique");

    /**
     * Properties inherited from the base classes. The update copies skip them, so a request body
     * cannot overwrite ids or audit values on stored rows.
     */
    private static final String[] BASE_FIELDS = {"id", "uuid", "createdTime", "updatedTime", "createdId", "updatedId"};

    /** PostgreSQL 类型 → Java 类型 */
    private static final Map<String, String> JAVA_TYPES = Map.ofEntries(Map.entry("int2", "Integer"),
            Map.entry("int4", "Integer"), Map.entry("int8", "Long"), Map.entry("numeric", "BigDecimal"),
            Map.entry("float4", "Float"), Map.entry("float8", "Double"), Map.entry("bool", "Boolean"),
            Map.entry("timestamptz", "OffsetDateTime"), Map.entry("timestamp", "LocalDateTime"),
            Map.entry("date", "LocalDate"), Map.entry("time", "LocalTime"));

    /** 需要导入的 Java 类型 */
    private static final Map<String, String> TYPE_IMPORTS = Map.of("BigDecimal", "java.math.BigDecimal",
            "OffsetDateTime", "java.time.OffsetDateTime", "LocalDateTime", "java.time.LocalDateTime",
            "LocalDate", "java.time.LocalDate", "LocalTime", "java.time.LocalTime");

    /** 需加引号的 PostgreSQL 关键字字段名 */
    private static final Set<String> SQL_KEYWORDS = Set.of("order", "group", "user", "limit", "offset", "desc", "asc",
            "table", "default", "check", "column", "select", "from", "where", "end");

    /**
     * Sets the order in which render reads templates, and so the order of files in its result and
     * in previewCode's map. Each name needs an entry in render's files map and a
     * generator/<name>.java.tpl resource.
     */
    private static final List<String> TEMPLATES = List.of("entity", "dto", "vo", "mapper", "service", "controller");

    private final GenTableMapper genTableMapper;
    private final GenTableColumnMapper genTableColumnMapper;
    /**
     * Used only for catalog queries and for running DDL. Every read and write of gen_table and
     * gen_table_column goes through the two mappers.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Converts request maps into entities and VOs into maps, so its configuration decides which
     * keys getTableDetail returns and updateTable accepts.
     */
    private final ObjectMapper objectMapper;

    /** 生成代码的输出目录（相对路径基于工作目录） */
    @Value("${generator.output-path:generated}")
    private String outputPath;

    // ---- 代码生成表分页（新的在前） ----
    public PageResult<GenTableVO> getTablePage(int pageNo, int pageSize) {
        Page<GenTableEntity> result = genTableMapper.selectPage(new Page<>(pageNo, pageSize),
                new LambdaQueryWrapper<GenTableEntity>().orderByDesc(GenTableEntity::getId));
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    // ---- 可导入的数据库表分页（排除已导入的表） ----
    public PageResult<Map<String, Object>> getDbTablePage(int pageNo, int pageSize) {
        Set<String> imported = genTableMapper.selectList(new LambdaQueryWrapper<GenTableEntity>()
                .select(GenTableEntity::getTableName)).stream().map(GenTableEntity::getTableName).collect(Collectors.toSet());
        // The catalog list is filtered in memory, not in SQL. Paging therefore applies after
        // imported tables are removed, and the total counts only the remaining tables.
        List<Map<String, Object>> tables = jdbcTemplate.queryForList(DB_TABLES_SQL + " ORDER BY c.relname").stream()
                .filter(t -> !imported.contains(t.get("table_name"))).collect(Collectors.toList());
        // The offset is computed as a long so a large pageNo cannot overflow an int. A pageNo of 0
        // or less gives offset 0, and a negative pageSize gives an empty page. Example: pageNo 3
        // with pageSize 10 skips 20 rows and returns rows 21 to 30.
        return PageResult.of(pageNo, pageSize, tables.size(), tables.stream()
                .skip(Math.max(0L, (long) (pageNo - 1) * pageSize)).limit(Math.max(0, pageSize)).collect(Collectors.toList()));
    }

    // ---- 详情：表设置、字段（按 sort）与主键字段 ----
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTableDetail(Long tableId) {
        // An unknown id throws 404 here, before any column query runs.
        GenTableEntity table = requireTable(tableId);
        List<GenTableColumnEntity> columns = columnsOf(tableId);
        // Turning the VO into a map lets extra keys sit beside the table settings. LinkedHashMap
        // keeps the VO's property order and appends columns and pk_column last.
        Map<String, Object> detail = new LinkedHashMap<>(objectMapper.convertValue(toVO(table), Map.class));
        detail.put("columns", columns);
        // This is the first column flagged isPk. If none is flagged it is the first column by
        // sort, and it is null when the table has no columns.
        detail.put("pk_column", pkColumn(columns));
        return detail;
    }

    // ---- 导入表 ----
    @Transactional
    public GenTableVO importTable(String tableName) {
        if (StrUtil.isBlank(tableName)) {
            throw new BusinessException(400, "导入失败，表名不能为空");
        }
        // The name is a bind parameter that must equal relname exactly, so case matters. Only
        // ordinary or partitioned tables in the current schema qualify, and individual partitions
        // do not.
        List<Map<String, Object>> found = jdbcTemplate.queryForList(DB_TABLES_SQL + " AND c.relname = ?", tableName);
        if (found.isEmpty()) {
            throw new BusinessException(404, "导入失败，数据库中不存在表 " + tableName);
        }
        if (genTableMapper.exists(new LambdaQueryWrapper<GenTableEntity>().eq(GenTableEntity::getTableName, tableName))) {
            throw new BusinessException(400, "导入失败，表 " + tableName + " 已导入");
        }
        // Null when the table has no comment.
        String comment = (String) found.get(0).get("table_comment");
        int cut = tableName.indexOf('_');
        // The name is split at the first underscore: the prefix becomes the module and the rest
        // becomes the business name. Example: example_demo gives module example, business demo and
        // class Demo. With no underscore, or one only at the very start or end, the whole name is
        // used. For example, _demo becomes both module and business.
        String business = cut > 0 && cut < tableName.length() - 1 ? tableName.substring(cut + 1) : tableName;
        GenTableEntity table = new GenTableEntity();
        table.setTableName(tableName);
        table.setTableComment(comment);
        table.setPackageName("com.payment.platform.module");
        table.setModuleName((cut > 0 ? tableName.substring(0, cut) : tableName).toLowerCase());
        table.setBusinessName(business.toLowerCase());
        // Example: pay_order_item has business order_item, which toCamelCase turns into orderItem
        // and upperFirst into OrderItem.
        table.setClassName(StrUtil.upperFirst(StrUtil.toCamelCase(business.toLowerCase())));
        // The trimmed comment loses one trailing 表 character, so 订单表 becomes 订单. With a blank
        // comment the business name is used instead.
        table.setFunctionName(StrUtil.isBlank(comment) ? business : StrUtil.removeSuffix(comment.trim(), "表"));
        // The column loop reads table.getId() right after this call, so the insert must fill the
        // generated id back into the entity.
        genTableMapper.insert(table);
        // Columns are stored in catalog order, with sort values 1 to n assigned by readColumns.
        for (GenTableColumnEntity column : readColumns(tableName)) {
            column.setTableId(table.getId());
            genTableColumnMapper.insert(column);
        }
        // Re-reads the stored row, so the VO reflects what was persisted rather than the in-memory
        // entity.
        return toVO(genTableMapper.selectById(table.getId()));
    }

    // ---- 执行建表语句并导入 ----
    @Transactional
    public GenTableVO createTable(Map<String, Object> body) {
        // Example: "  CREATE TABLE t (id int); " is trimmed, loses one trailing semicolon and is
        // trimmed again to "CREATE TABLE t (id int)". A body without sql yields an empty string,
        // which fails the pattern.
        String sql = StrUtil.trim(StrUtil.removeSuffix(StrUtil.trim(Objects.toString(body.get("sql"), "")), ";"));
        Matcher m = CREATE_TABLE.matcher(sql);
        // find() is anchored by ^ to the start of the text. Any semicolon left after the single
        // trailing one is stripped rejects the input, so several statements in one string are
        // refused.
        if (!m.find() || sql.contains(";")) {
            throw new BusinessException(400, "仅支持单条 CREATE TABLE 语句");
        }
        // A quoted name keeps its case and loses its quotes. An unquoted name is lowercased to
        // match how PostgreSQL stores it, so importTable's exact relname lookup finds it. Example:
        // "MyTab" stays MyTab, while MyTab becomes mytab. Any schema prefix is matched but
        // dropped, because importTable looks only in current_schema().
        String name = m.group(1).startsWith("\"") ? StrUtil.unWrap(m.group(1), '"') : m.group(1).toLowerCase();
        try {
            jdbcTemplate.execute(sql);
        } catch (DataAccessException e) {
            // getMostSpecificCause passes on the driver's own message, such as a syntax error or a
            // table that already exists.
            throw new BusinessException(400, "建表失败：" + e.getMostSpecificCause().getMessage());
        }
        // Called on this instance rather than through the Spring proxy, so it runs inside
        // createTable's transaction.
        return importTable(name);
    }

    // ---- 编辑表设置与字段的生成设置 ----
    @Transactional
    public GenTableVO updateTable(Long tableId, Map<String, Object> body) {
        GenTableEntity table = requireTable(tableId);
        // Null values in the body are skipped, so omitted keys keep their stored values. The base
        // fields and tableName can never change through this copy.
        BeanUtil.copyProperties(objectMapper.convertValue(body, GenTableEntity.class), table,
                CopyOptions.create().setIgnoreNullValue(true).setIgnoreProperties(ArrayUtil.append(BASE_FIELDS, "tableName")));
        // Runs after the merge, so a partial body is checked against the combined values. It
        // throws before anything is written.
        checkNames(table);
        genTableMapper.updateById(table);
        // When the body has no columns key, the column settings are left untouched.
        if (body.get("columns") != null) {
            // The lookup holds only this table's columns, keyed by id, so an edit aimed at another
            // table's column is refused below.
            Map<Long, GenTableColumnEntity> stored = columnsOf(tableId).stream()
                    .collect(Collectors.toMap(GenTableColumnEntity::getId, Function.identity()));
            List<GenTableColumnEntity> edits = objectMapper.convertValue(body.get("columns"), new TypeReference<>() { });
            for (GenTableColumnEntity edit : edits) {
                // An edit without an id also gets null here and is refused.
                GenTableColumnEntity column = stored.get(edit.getId());
                if (column == null) {
                    throw new BusinessException(400, "字段 " + edit.getId() + " 不属于该表");
                }
                // Besides the base fields, tableId, columnName and every DB_ATTRS property are
                // protected. Only generation settings, such as pythonType, pythonField, the is*
                // flags, queryType, htmlType, dictType and sort, can change.
                BeanUtil.copyProperties(edit, column, CopyOptions.create().setIgnoreNullValue(true)
                        .setIgnoreProperties(ArrayUtil.addAll(BASE_FIELDS, new String[] {"tableId", "columnName"}, DB_ATTRS.toArray(new String[0]))));
                // The merged value is checked, so an invalid stored pythonField also fails. render
                // uses this value as the generated field name and getter suffix, so values like
                // user name or 1st are rejected.
                if (!IDENT.matcher(StrUtil.nullToEmpty(column.getPythonField())).matches()) {
                    throw new BusinessException(400, "字段名不合法：" + column.getPythonField());
                }
                genTableColumnMapper.updateById(column);
            }
        }
        return toVO(genTableMapper.selectById(tableId));
    }

    // ---- 删除表及其字段 ----
    @Transactional
    public void deleteTables(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        }
        // Child column rows are deleted by table id before the tables themselves. Both deletes
        // commit or roll back together.
        genTableColumnMapper.delete(new LambdaQueryWrapper<GenTableColumnEntity>().in(GenTableColumnEntity::getTableId, ids));
        genTableMapper.deleteBatchIds(ids);
    }

    // ---- 预览代码：文件路径 → 内容 ----
    public Map<String, String> previewCode(Long id) {
        // LinkedHashMap keeps the TEMPLATES order. On a duplicate path the later file wins, but
        // one table's six paths always differ by their class-name suffix.
        return render(requireTable(id)).stream().collect(Collectors.toMap(GenCodeResultDTO::getFilePath,
                GenCodeResultDTO::getFileContent, (a, b) -> b, LinkedHashMap::new));
    }

    // ---- 生成代码到输出目录 ----
    public List<String> generateCodeByTableName(String tableName) {
        // Renders from the stored settings and columns, not from the live catalog. Run a sync
        // first to pick up schema changes.
        return write(render(requireTableByName(tableName)));
    }

    public List<String> batchGenerateCode(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException(400, "生成失败，请选择要生成的表");
        }
        List<GenCodeResultDTO> files = new ArrayList<>();
        // Every table is rendered before any file is written, so a validation error in any table
        // writes nothing. Two tables with the same package, module, business and class names
        // produce the same paths, and the later one overwrites the earlier.
        ids.forEach(id -> files.addAll(render(requireTable(id))));
        return write(files);
    }

    // ---- 同步数据库表结构 ----
    public Map<String, Object> previewTableSync(String tableName) {
        // Computes the same diff that syncTableByName applies, but writes nothing.
        SyncDiff diff = diff(requireTableByName(tableName));
        // p[0] is the stored column and p[1] the live one. before and after hold only the DB_ATTRS
        // values under snake_case keys, such as column_type and is_nullable.
        List<Map<String, Object>> changed = diff.changed().stream().map(p -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("column_name", p[0].getColumnName());
            item.put("before", dbAttrs(p[0]));
            item.put("after", dbAttrs(p[1]));
            return item;
        }).collect(Collectors.toList());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("added", diff.added());
        result.put("removed", diff.removed());
        result.put("changed", changed);
        result.put("unchanged", diff.unchanged());
        return result;
    }

    /**
     * Deletions, inserts and updates from one diff commit together.
     */
    @Transactional
    public void syncTableByName(String tableName) {
        GenTableEntity table = requireTableByName(tableName);
        SyncDiff diff = diff(table);
        diff.removed().forEach(c -> genTableColumnMapper.deleteById(c.getId()));
        // Takes the highest sort among the columns left after the deletions, counting a null sort
        // as 0 and an empty table as 0. Example: remaining sorts 1, 2 and 5 with two added columns
        // give the new columns sorts 6 and 7.
        int sort = columnsOf(table.getId()).stream().mapToInt(c -> c.getSort() == null ? 0 : c.getSort()).max().orElse(0);
        for (GenTableColumnEntity c : diff.added()) {
            // 新字段排在已有字段之后
            c.setSort(++sort);
            // Added columns come from readColumns, so they keep its default generation settings
            // and only need the owning table id.
            c.setTableId(table.getId());
            genTableColumnMapper.insert(c);
        }
        for (GenTableColumnEntity[] p : diff.changed()) {
            // 只更新来自数据库的属性，保留用户的生成设置；类型变化时同步 Java 类型
            if (!Objects.equals(p[0].getColumnType(), p[1].getColumnType())) {
                p[0].setPythonType(p[1].getPythonType());
            }
            // Copies every DB_ATTRS value, nulls included, from the live column onto the stored
            // one. A dropped default, for example, becomes null.
            DB_ATTRS.forEach(a -> BeanUtil.setProperty(p[0], a, BeanUtil.getProperty(p[1], a)));
            genTableColumnMapper.updateById(p[0]);
        }
    }

    // ===== 私有方法 =====

    private record SyncDiff(List<GenTableColumnEntity> added, List<GenTableColumnEntity> removed,
                            List<GenTableColumnEntity[]> changed, int unchanged) {
    }

    /**
     * Classifies each live column as added, changed or unchanged, and each stored column missing
     * from the database as removed. A renamed column therefore shows up as one removal plus one
     * addition.
     */
    private SyncDiff diff(GenTableEntity table) {
        List<GenTableColumnEntity> fresh = readColumns(table.getTableName());
        // An empty result means the name no longer matches a table with columns in the current
        // schema.
        if (fresh.isEmpty()) {
            throw new BusinessException(400, "同步失败，数据库中不存在表 " + table.getTableName());
        }
        Map<String, GenTableColumnEntity> stored = columnsOf(table.getId()).stream()
                .collect(Collectors.toMap(GenTableColumnEntity::getColumnName, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        Set<String> freshNames = fresh.stream().map(GenTableColumnEntity::getColumnName).collect(Collectors.toSet());
        List<GenTableColumnEntity> added = new ArrayList<>();
        List<GenTableColumnEntity[]> changed = new ArrayList<>();
        int unchanged = 0;
        for (GenTableColumnEntity f : fresh) {
            GenTableColumnEntity s = stored.get(f.getColumnName());
            if (s == null) {
                added.add(f);
            } else if (!dbAttrs(s).equals(dbAttrs(f))) {
                changed.add(new GenTableColumnEntity[] {s, f});
            } else {
                unchanged++;
            }
        }
        List<GenTableColumnEntity> removed = stored.values().stream()
                .filter(s -> !freshNames.contains(s.getColumnName())).collect(Collectors.toList());
        return new SyncDiff(added, removed, changed, unchanged);
    }

    /** 来自数据库的字段属性（snake_case 键） */
    private Map<String, Object> dbAttrs(GenTableColumnEntity c) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        // Keys are converted to snake case, so isNullable becomes is_nullable and columnLength
        // becomes column_length.
        DB_ATTRS.forEach(a -> attrs.put(StrUtil.toUnderlineCase(a), BeanUtil.getProperty(c, a)));
        return attrs;
    }

    /** 从数据库目录读取字段，并给出默认的生成设置 */
    private List<GenTableColumnEntity> readColumns(String tableName) {
        // The row index i starts at 0, and rows arrive in attnum order. sort therefore follows the
        // table's column order, starting at 1.
        return jdbcTemplate.query(COLUMNS_SQL, (rs, i) -> {
            GenTableColumnEntity c = new GenTableColumnEntity();
            String name = rs.getString("column_name");
            String type = rs.getString("column_type");
            c.setColumnName(name);
            c.setColumnComment(rs.getString("column_comment"));
            c.setColumnType(type);
            // Takes the text between the first opening and the last closing parenthesis of the
            // formatted type. For example, character varying(64) gives 64 and numeric(10,2) gives
            // 10,2. A type without parentheses, such as text, gives null.
            c.setColumnLength(ReUtil.get("\\((.+)\\)", rs.getString("full_type"), 1));
            c.setColumnDefault(rs.getString("column_default"));
            c.setIsPk(rs.getBoolean("is_pk"));
            c.setIsIncrement(rs.getBoolean("is_increment"));
            c.setIsNullable(rs.getBoolean("is_nullable"));
            c.setIsUnique(rs.getBoolean("is_unique"));
            // Keys are catalog type names, such as int4 for integer. Unmapped types such as
            // varchar, text, uuid or jsonb fall back to String.
            c.setPythonType(JAVA_TYPES.getOrDefault(type, "String"));
            // Example: created_time becomes createdTime.
            c.setPythonField(StrUtil.toCamelCase(name));
            boolean temporal = c.getPythonType().startsWith("Local") || c.getPythonType().startsWith("Offset");
            // An ordinary column is one that is neither a primary key, nor auto-increment, nor an
            // audit column.
            boolean input = !c.getIsPk() && !c.getIsIncrement() && !AUDIT_COLUMNS.contains(name);
            // 非自增主键（IdType.INPUT）由新增时传入
            c.setIsInsert(input || c.getIsPk() && !c.getIsIncrement());
            // Example: a bigint primary key without a default gets isInsert true and isEdit false.
            // A serial or identity key gets false for both.
            c.setIsEdit(input);
            // Lists every non-audit column plus created_time and updated_time. uuid, created_id,
            // updated_id and tenant_id stay hidden.
            c.setIsList(!AUDIT_COLUMNS.contains(name) || name.endsWith("_time"));
            // By default only ordinary Boolean or String columns are queryable. Columns of catalog
            // type text and a column named description are excluded, so date and time columns
            // start unqueried even though they get BETWEEN.
            c.setIsQuery(input && !"description".equals(name)
                    && ("Boolean".equals(c.getPythonType()) || "String".equals(c.getPythonType()) && !"text".equals(type)));
            c.setQueryType("String".equals(c.getPythonType()) ? "LIKE" : temporal ? "BETWEEN" : "EQ");
            // Boolean columns get radio, date and time columns get datetime, text columns get
            // textarea, a column named status gets select, and anything else gets input.
            c.setHtmlType("Boolean".equals(c.getPythonType()) ? "radio" : temporal ? "datetime"
                    : "text".equals(type) ? "textarea" : "status".equals(name) ? "select" : "input");
            c.setDictType("");
            c.setSort(i + 1);
            return c;
        }, tableName);
    }

    /** 按模板渲染 entity / dto / vo / mapper / service / controller 六个文件 */
    private List<GenCodeResultDTO> render(GenTableEntity table) {
        // Runs first because the names form the package and the output paths.
        checkNames(table);
        List<GenTableColumnEntity> columns = columnsOf(table.getId());
        if (columns.isEmpty()) {
            throw new BusinessException(400, "表 " + table.getTableName() + " 没有字段");
        }
        // When no column is flagged as primary key, the first column by sort receives the
        // generated @TableId.
        GenTableColumnEntity pk = pkColumn(columns);
        // Example: com.payment.platform.module plus module example and business demo gives
        // com.payment.platform.module.example.demo.
        String pkg = table.getPackageName() + "." + table.getModuleName() + "." + table.getBusinessName();
        String cls = table.getClassName();
        // Applied after ${imports} and ${fields} have been replaced, in insertion order, as plain
        // text.
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("package", pkg);
        vars.put("ClassName", cls);
        vars.put("className", StrUtil.lowerFirst(cls));
        vars.put("tableName", table.getTableName());
        vars.put("functionName", StrUtil.blankToDefault(table.getFunctionName(), cls));
        vars.put("requestPath", "/" + table.getModuleName() + "/" + table.getBusinessName());
        vars.put("pkType", pk.getPythonType());
        vars.put("pkField", pk.getPythonField());
        // Example: a key field id gives PkField Id, for use in generated getter names.
        vars.put("PkField", StrUtil.upperFirst(pk.getPythonField()));

        // TreeSet keeps imports sorted, which imports relies on to order lines within each group.
        Set<String> entityImports = new TreeSet<>(Set.of("com.baomidou.mybatisplus.annotation.TableName",
                "com.baomidou.mybatisplus.annotation.TableId", "com.baomidou.mybatisplus.annotation.IdType"));
        Set<String> dtoImports = new TreeSet<>();
        Set<String> voImports = new TreeSet<>();
        Set<String> serviceImports = new TreeSet<>(Set.of("java.util.List", "java.util.stream.Collectors"));
        Set<String> controllerImports = new TreeSet<>(Set.of("java.util.List"));
        StringBuilder entityFields = new StringBuilder();
        StringBuilder dtoFields = new StringBuilder();
        StringBuilder voFields = new StringBuilder();
        StringBuilder queryParams = new StringBuilder();
        StringBuilder controllerParams = new StringBuilder();
        StringBuilder queryArgs = new StringBuilder();
        StringBuilder conditions = new StringBuilder();
        boolean dateFormat = false;
        for (GenTableColumnEntity c : columns) {
            String type = c.getPythonType();
            String field = c.getPythonField();
            String label = StrUtil.blankToDefault(c.getColumnComment(), c.getColumnName());
            String doc = "\n    /** " + label + " */\n";
            String decl = "    private " + type + " " + field + ";\n";
            String typeImport = TYPE_IMPORTS.get(type);
            // 字段名不是列名的 snake_case（如在设置中改过字段名）时标注列名
            boolean mapped = !c.getColumnName().equals(StrUtil.toUnderlineCase(field));
            // 实体：每个字段
            entityFields.append(doc);
            // A reference comparison works because pk is one of the elements of this same list.
            if (c == pk) {
                // Example: a serial id column gives @TableId(type = IdType.AUTO). A column
                // order_no whose field was renamed to no gives @TableId(value = "order_no", type =
                // IdType.INPUT).
                entityFields.append("    @TableId(").append(mapped ? "value = \"" + c.getColumnName() + "\", " : "")
                        .append("type = IdType.").append(Boolean.TRUE.equals(c.getIsIncrement()) ? "AUTO)\n" : "INPUT)\n");
            }
            // A keyword column gets a quoted @TableField, as in DemoEntity's order. This branch
            // takes precedence over the mapped case and applies to the key column too.
            if (SQL_KEYWORDS.contains(c.getColumnName())) {
                entityImports.add("com.baomidou.mybatisplus.annotation.TableField");
                entityFields.append("    @TableField(\"\\\"").append(c.getColumnName()).append("\\\"\")\n");
            } else if (mapped && c != pk) {
                entityImports.add("com.baomidou.mybatisplus.annotation.TableField");
                entityFields.append("    @TableField(\"").append(c.getColumnName()).append("\")\n");
            }
            entityFields.append(decl);
            addIf(entityImports, typeImport);
            // 新增/修改参数：插入或编辑字段，非空且无默认值的必填
            if (Boolean.TRUE.equals(c.getIsInsert()) || Boolean.TRUE.equals(c.getIsEdit())) {
                dtoFields.append(doc);
                // Required only when the column is NOT NULL and has no default. Example: status
                // int4 not null default 0 is not required.
                boolean required = Boolean.FALSE.equals(c.getIsNullable()) && c.getColumnDefault() == null;
                if (required) {
                    String ann = "String".equals(type) ? "NotBlank" : "NotNull";
                    dtoImports.add("jakarta.validation.constraints." + ann);
                    dtoFields.append("    @").append(ann).append("(message = \"").append(label).append("不能为空\")\n");
                }
                // @Size is added only for String fields with a numeric length: varchar(64) gives
                // max = 64, while text, with a null length, gets none.
                if ("String".equals(type) && StrUtil.isNumeric(c.getColumnLength())) {
                    dtoImports.add("jakarta.validation.constraints.Size");
                    dtoFields.append("    @Size(max = ").append(c.getColumnLength()).append(", message = \"").append(label)
                            .append("长度不能超过").append(c.getColumnLength()).append("个字符\")\n");
                }
                dtoFields.append(decl);
                addIf(dtoImports, typeImport);
            }
            // 视图对象：列表字段
            if (Boolean.TRUE.equals(c.getIsList())) {
                voFields.append(doc).append(decl);
                addIf(voImports, typeImport);
            }
            // 查询条件
            if (Boolean.TRUE.equals(c.getIsQuery())) {
                addIf(serviceImports, typeImport);
                addIf(controllerImports, typeImport);
                String getter = cls + "Entity::get" + StrUtil.upperFirst(field);
                // True for LocalDate, LocalTime, LocalDateTime and OffsetDateTime, the only types
                // whose import starts with java.time.
                boolean temporal = typeImport != null && typeImport.startsWith("java.time");
                // LocalDate maps to ISO.DATE and LocalTime to ISO.TIME; the other two date-time
                // types map to ISO.DATE_TIME.
                String fmt = temporal ? "@DateTimeFormat(iso = DateTimeFormat.ISO." + ("LocalDate".equals(type) ? "DATE" : "LocalTime".equals(type) ? "TIME" : "DATE_TIME") + ") " : "";
                dateFormat |= temporal;
                // BETWEEN becomes two parameters. Example: createdTime yields createdTimeBegin,
                // applied with ge, and createdTimeEnd, applied with le.
                List<String[]> params = "BETWEEN".equalsIgnoreCase(c.getQueryType())
                        ? List.of(new String[] {field + "Begin", "ge"}, new String[] {field + "End", "le"})
                        : List.<String[]>of(new String[] {field, queryOp(c.getQueryType(), type)});
                for (String[] p : params) {
                    queryParams.append(", ").append(type).append(" ").append(p[0]);
                    queryArgs.append(", ").append(p[0]);
                    controllerParams.append(",\n            @RequestParam(required = false) ").append(fmt)
                            .append(type).append(" ").append(p[0]);
                    // String parameters apply only when not blank, and other types only when not
                    // null. Example: a LIKE on name emits if (StrUtil.isNotBlank(name)) {
                    // w.like(DemoEntity::getName, name); }.
                    conditions.append("        if (").append("String".equals(type) ? "StrUtil.isNotBlank(" + p[0] + ")" : p[0] + " != null")
                            .append(") {\n            w.").append(p[1]).append("(").append(getter).append(", ").append(p[0]).append(");\n        }\n");
                }
            }
        }
        // Makes sure the key type is imported into the entity. The set ignores it if the loop
        // already added it.
        addIf(entityImports, TYPE_IMPORTS.get(pk.getPythonType()));
        vars.put("queryParams", queryParams.toString());
        vars.put("queryArgs", queryArgs.toString());
        vars.put("controllerParams", controllerParams.toString());
        vars.put("queryConditions", conditions.toString());
        // Generated code imports DateTimeFormat only when some query parameter has a date or time
        // type.
        vars.put("formatImport", dateFormat ? "import org.springframework.format.annotation.DateTimeFormat;\n" : "");

        // A relative path, later resolved against the output root by write.
        String dir = "src/main/java/" + pkg.replace('.', '/') + "/";
        // The mapper gets neither imports nor fields. The service and controller get imports only,
        // and their bodies come from vars such as queryConditions.
        Map<String, String[]> files = Map.of(
                "entity", new String[] {dir + "entity/" + cls + "Entity.java", imports(entityImports), entityFields.toString()},
                "dto", new String[] {dir + "dto/" + cls + "CreateDTO.java", imports(dtoImports), dtoFields.toString()},
                "vo", new String[] {dir + "dto/" + cls + "VO.java", imports(voImports), voFields.toString()},
                "mapper", new String[] {dir + "mapper/" + cls + "Mapper.java", "", ""},
                "service", new String[] {dir + "service/" + cls + "Service.java", imports(serviceImports), ""},
                "controller", new String[] {dir + "controller/" + cls + "Controller.java", imports(controllerImports), ""});
        List<GenCodeResultDTO> result = new ArrayList<>();
        for (String name : TEMPLATES) {
            String[] f = files.get(name);
            // ${imports} and ${fields} are replaced first, then each var in turn.
            String content = ResourceUtil.readUtf8Str("generator/" + name + ".java.tpl")
                    .replace("${imports}", f[1]).replace("${fields}", f[2]);
            for (Map.Entry<String, String> v : vars.entrySet()) {
                content = content.replace("${" + v.getKey() + "}", v.getValue());
            }
            result.add(new GenCodeResultDTO(f[0], content));
        }
        return result;
    }

    /** 查询方式 → LambdaQueryWrapper 方法名 */
    private static String queryOp(String queryType, String javaType) {
        // A null or blank query type means EQ. Values are compared in lower case.
        String op = StrUtil.blankToDefault(queryType, "EQ").toLowerCase();
        if ("like".equals(op)) {
            // LIKE applies only to strings; any other type falls back to eq.
            return "String".equals(javaType) ? "like" : "eq";
        }
        // Unknown operators also fall back to eq.
        return Set.of("eq", "ne", "gt", "ge", "lt", "le").contains(op) ? op : "eq";
    }

    private static void addIf(Set<String> set, String value) {
        if (value != null) {
            set.add(value);
        }
    }

    /** import 语句，按顶级包分组，组间与末尾空一行 */
    private static String imports(Set<String> names) {
        // An empty set gives an empty string, so the template gets no blank line.
        if (names.isEmpty()) {
            return "";
        }
        // Groups by the segment before the first dot (com, jakarta, java), and TreeMap orders the
        // groups. Example: {java.util.List, com.x.Y} gives "import com.x.Y;\n\nimport
        // java.util.List;\n\n".
        return names.stream().collect(Collectors.groupingBy(n -> n.substring(0, n.indexOf('.')), TreeMap::new,
                        Collectors.mapping(n -> "import " + n + ";\n", Collectors.joining())))
                .values().stream().collect(Collectors.joining("\n")) + "\n";
    }

    private List<String> write(List<GenCodeResultDTO> files) {
        // A relative outputPath is resolved against the process working directory.
        Path root = Paths.get(outputPath).toAbsolutePath().normalize();
        List<String> written = new ArrayList<>();
        try {
            for (GenCodeResultDTO f : files) {
                Path path = root.resolve(f.getFilePath()).normalize();
                Files.createDirectories(path.getParent());
                // Existing files at the same path are overwritten.
                Files.writeString(path, f.getFileContent(), StandardCharsets.UTF_8);
                // Returns absolute paths in the order the files were written.
                written.add(path.toString());
            }
        } catch (IOException e) {
            log.error("代码写入失败", e);
            throw new BusinessException(500, "代码写入失败：" + e.getMessage());
        }
        return written;
    }

    /** 包名、模块名、业务名与类名决定文件路径，须为合法的 Java 标识符 */
    private static void checkNames(GenTableEntity t) {
        // A null value counts as empty, which fails every pattern.
        if (!PACKAGE.matcher(StrUtil.nullToEmpty(t.getPackageName())).matches()
                || !IDENT.matcher(StrUtil.nullToEmpty(t.getModuleName())).matches()
                || !IDENT.matcher(StrUtil.nullToEmpty(t.getBusinessName())).matches()
                || !IDENT.matcher(StrUtil.nullToEmpty(t.getClassName())).matches()) {
            throw new BusinessException(400, "包名、模块名、业务名或类名不合法");
        }
    }

    private GenTableColumnEntity pkColumn(List<GenTableColumnEntity> columns) {
        return columns.stream().filter(c -> Boolean.TRUE.equals(c.getIsPk())).findFirst()
                .orElse(columns.isEmpty() ? null : columns.get(0));
    }

    /**
     * Ties in sort, including null sorts, are broken by id, so the order is stable between calls.
     */
    private List<GenTableColumnEntity> columnsOf(Long tableId) {
        return genTableColumnMapper.selectList(new LambdaQueryWrapper<GenTableColumnEntity>()
                .eq(GenTableColumnEntity::getTableId, tableId)
                .orderByAsc(GenTableColumnEntity::getSort).orderByAsc(GenTableColumnEntity::getId));
    }

    private GenTableEntity requireTable(Long id) {
        GenTableEntity t = genTableMapper.selectById(id);
        if (t == null) {
            throw new BusinessException(404, "代码生成表不存在");
        }
        return t;
    }

    private GenTableEntity requireTableByName(String tableName) {
        GenTableEntity t = genTableMapper.selectOne(new LambdaQueryWrapper<GenTableEntity>()
                .eq(GenTableEntity::getTableName, tableName).last("LIMIT 1"));
        if (t == null) {
            throw new BusinessException(404, "表 " + tableName + " 未导入");
        }
        return t;
    }

    private GenTableVO toVO(GenTableEntity e) {
        // Copies properties whose names match on both types.
        return BeanUtil.copyProperties(e, GenTableVO.class);
    }
}
