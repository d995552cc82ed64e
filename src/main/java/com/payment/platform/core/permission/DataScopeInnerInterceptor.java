/*
 * Rewrites SELECT statements before MyBatis-Plus runs them, so users see only the rows inside
 * their data scope. beforeQuery reads the LoginUser from the Spring Security context. It leaves
 * the query untouched for anonymous callers, superusers and scopes without a rule. Otherwise it
 * parses the SQL with JSqlParser and walks every UNION branch and FROM subquery. Each plain SELECT
 * whose FROM table is in DATA_SCOPE_TABLES gets the condition from buildScopeCondition ANDed into
 * its WHERE, and the rewritten SQL replaces the original in BoundSql. Any parse or rewrite error
 * rejects the query.
 */
package com.payment.platform.core.permission;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.system.dept.service.DeptService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import lombok.RequiredArgsConstructor;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 数据权限拦截器
 *
 * <p>基于 MyBatis-Plus InnerInterceptor 自动注入 SQL 实现多级数据隔离。基于 WHERE 条件改写：
 *
 * <ul>
 *   <li>1: 仅本人数据 → WHERE created_id = :userId
 *   <li>2: 本部门数据 → WHERE dept_id = :deptId
 *   <li>3: 本部门及以下 → WHERE dept_id IN (子部门 ID 列表)
 *   <li>4：自定义数据权限 → 不改写
 *   <li>5: 全部数据 → 不改写
 * </ul>
 *
 * <p>仅对 DATA_SCOPE_TABLES 中的表生效。
 *
 * <p>超管不走数据权限过滤
 */
@Component
@RequiredArgsConstructor
public class DataScopeInnerInterceptor implements InnerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DataScopeInnerInterceptor.class);

    /** 需要数据权限过滤的业务表白名单 */
    private static final List<String> DATA_SCOPE_TABLES =
            List.of(
                    "sys_user", "sys_dept", "sys_role", "sys_log",
                    "pay_department", "pay_employee", "pay_transfer", "pay_bill",
                    "pay_expense_quota", "pay_deposit", "pay_withdraw", "pay_account");

    /**
     * Used only for scope 3, where it supplies the user's department and its descendants.
     */
    private final DeptService deptService;

    @Override
    public void beforeQuery(
            Executor executor,
            MappedStatement ms,
            Object parameter,
            RowBounds rowBounds,
            ResultHandler resultHandler,
            BoundSql boundSql) {
        // 从 SecurityContext 获取当前用户
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A principal of any other type, such as the plain string Spring Security uses for
        // anonymous authentication, leaves the query untouched.
        if (auth == null || !(auth.getPrincipal() instanceof LoginUser user)) {
            return; // 匿名请求不过滤
        }

        // 超管不走数据权限过滤
        if (user.getIsSuperuser() != null && user.getIsSuperuser()) {
            return;
        }

        Integer dataScope = user.getDataScope();
        if (dataScope == null) {
            return;
        }

        // dataScope=4 (自定义) / 5 (全部) 不需要 SQL 改写
        if (dataScope == 4 || dataScope == 5) {
            return;
        }

        String originalSql = boundSql.getSql();

        try {
            // 解析 SQL，提取目标表名
            Statement stmt = CCJSqlParserUtil.parse(originalSql);
            // INSERT, UPDATE and DELETE statements pass through unchanged; only SELECTs are
            // scoped.
            if (!(stmt instanceof Select select)) {
                return;
            }

            // UNION 的每个分支、FROM 子查询内的查询都逐一处理
            Deque<SelectBody> selectBodies = new ArrayDeque<>(List.of(select.getSelectBody()));
            Expression scopeCondition = null;
            while (!selectBodies.isEmpty()) {
                SelectBody selectBody = selectBodies.pop();
                if (selectBody instanceof SetOperationList union) {
                    selectBodies.addAll(union.getSelects());
                    continue;
                }
                if (!(selectBody instanceof PlainSelect plainSelect)) {
                    continue;
                }
                // When FROM is a subquery, the outer SELECT gets no condition of its own and the
                // filter lands inside. For example, SELECT * FROM (SELECT * FROM pay_bill) t is
                // filtered within the parentheses.
                if (plainSelect.getFromItem() instanceof SubSelect subSelect) {
                    selectBodies.push(subSelect.getSelectBody());
                    continue;
                }

                String tableName = extractTableName(plainSelect);
                if (tableName == null || !DATA_SCOPE_TABLES.contains(tableName)) {
                    continue; // 非白名单表，不过滤
                }

                // 构建数据权限条件表达式（首个命中的表时构建一次，各分支共用）
                if (scopeCondition == null) {
                    scopeCondition = buildScopeCondition(dataScope, user);
                    // Returning here leaves nothing half-rewritten, because this is the first
                    // whitelisted table and no body has been modified yet.
                    if (scopeCondition == null) {
                        return;
                    }
                }

                // 追加到 WHERE 条件（AND）
                if (plainSelect.getWhere() == null) {
                    plainSelect.setWhere(scopeCondition);
                } else {
                    // Example with scope 2 and deptId 10: WHERE status = 1 becomes WHERE status =
                    // 1 AND dept_id = 10.
                    plainSelect.setWhere(new AndExpression(plainSelect.getWhere(), scopeCondition));
                }
            }

            // 将改写后的 SQL 写回 BoundSql
            if (scopeCondition != null) {
                // Written back only when something was appended; the SQL is regenerated from the
                // parse tree, so its formatting can differ from the mapper text.
                PluginUtils.mpBoundSql(boundSql).sql(select.toString());
            }
        } catch (Exception e) {
            // Fail-closed：解析失败拒绝查询，不暴露裸 SQL
            log.error("数据权限SQL改写失败，拒绝查询（fail-closed）: {}", e.getMessage());
            // A parse error, or a failure while building the condition, ends the query instead of
            // letting it run unfiltered.
            throw new RuntimeException("数据权限拦截失败，查询被拒绝", e);
        }
    }

    /** 构建数据权限 WHERE 条件表达式 */
    private Expression buildScopeCondition(Integer dataScope, LoginUser user) {
        // Only scopes 1, 2 and 3 yield a condition; any other value returns null, which
        // beforeQuery treats as no rewrite.
        return switch (dataScope) {
            case 1 ->
                    // 仅本人数据：created_id = :userId
                    new EqualsTo(
                            new Column("created_id"), new LongValue(user.getUserId()));
            case 2 ->
                    // 本部门数据：dept_id = :deptId
                    new EqualsTo(
                            new Column("dept_id"), new LongValue(user.getDeptId()));
            case 3 -> {
                // 本部门及以下：dept_id IN (子部门 ID 列表)
                List<Long> deptIds = deptService.getDeptAndChildrenIds(user.getDeptId());
                // An empty descendant list falls back to the user's own department instead of an
                // empty IN (). For example, deptId 7 gives dept_id = 7.
                if (deptIds.isEmpty()) {
                    yield new EqualsTo(
                            new Column("dept_id"), new LongValue(user.getDeptId()));
                }
                // Example: ids [7, 12, 15] become dept_id IN (7, 12, 15).
                List<Expression> expressions = deptIds.stream()
                        .map(id -> (Expression) new LongValue(id))
                        .toList();
                yield new InExpression(
                        new Column("dept_id"),
                        new ExpressionList(expressions));
            }
            default -> null;
        };
    }

    /** 从 SQL 中提取目标表名 */
    private String extractTableName(PlainSelect plainSelect) {
        // A SELECT without FROM, such as SELECT 1, has no table and is never scoped.
        if (plainSelect.getFromItem() == null) {
            return null;
        }
        // The FROM item's text includes any alias and schema, which the following steps strip.
        String table = plainSelect.getFromItem().toString();
        // 移除别名（如 "sys_user AS u" → "sys_user"）
        int spaceIdx = table.indexOf(' ');
        if (spaceIdx > 0) {
            table = table.substring(0, spaceIdx);
        }
        // 移除模式名（如 "public.sys_user" → "sys_user"）
        table = table.substring(table.lastIndexOf('.') + 1);
        // 移除反引号和双引号
        return table.replaceAll("[`\"]", "");
    }
}
