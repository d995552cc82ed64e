/*
 * Keeps task_node rows and the scheduler in step: create stamps the caller's tenant, update writes
 * and reloads the row before SchedulerService.reschedule, delete removes rows and then unschedules
 * the same ids, and execute schedules a node with a trigger from the request or the node. Since
 * these writes are transactional, a runtime exception from the scheduler rolls back the row
 * changes.
 */
package com.payment.platform.module.task.cronjob.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.task.cronjob.dto.NodeVO;
import com.payment.platform.module.task.cronjob.entity.NodeEntity;
import com.payment.platform.module.task.cronjob.mapper.NodeMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定时任务Node Service
 */
@Service
@RequiredArgsConstructor
public class NodeService {

    private final NodeMapper nodeMapper;
    private final SchedulerService schedulerService;

    /** 根据id获取节点详情 */
    public NodeVO getDetail(Long id) {
        NodeEntity e = nodeMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "节点不存在");
        return toVO(e);
    }

    /** 分页获取节点列表 */
    public PageResult<NodeVO> getPage(int pageNo, int pageSize) {
        Page<NodeEntity> page = new Page<>(pageNo, pageSize);
        Page<NodeEntity> result = nodeMapper.selectPage(page, null);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
            result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    /** 创建节点 */
    @Transactional
    public NodeVO create(NodeEntity entity) {
        // 节点属于创建者的租户，调度运行时以该租户身份执行
        entity.setTenantId(currentTenantId());
        nodeMapper.insert(entity);
        // insert writes the generated id back into the entity; the re-read returns the row as
        // stored rather than the request object.
        return toVO(nodeMapper.selectById(entity.getId()));
    }

    /** 更新节点 */
    @Transactional
    public NodeVO update(Long id, NodeEntity entity) {
        NodeEntity exist = nodeMapper.selectById(id);
        if (exist == null) throw new BusinessException(404, "节点不存在");

        entity.setId(id);
        // Clearing tenantId keeps the creator's tenant: under MyBatis-Plus's default update
        // strategy null fields are left out of the SET clause.
        entity.setTenantId(null);
        nodeMapper.updateById(entity);

        // Re-reads the stored row because the incoming entity may hold only the fields that
        // changed; an already scheduled node is scheduled again with its new trigger.
        NodeEntity saved = nodeMapper.selectById(id);
        schedulerService.reschedule(saved);
        return toVO(saved);
    }

    /** 删除节点 */
    @Transactional
    public void delete(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "删除失败，删除对象不能为空");
        }
        nodeMapper.deleteBatchIds(ids);
        // Rows go first, then their scheduled jobs; a runtime failure in unschedule rolls back the
        // delete.
        schedulerService.unschedule(ids);
    }

    /** 清空节点（当前用户可见的全部节点及其调度任务） */
    @Transactional
    public void clear() {
        List<Long> ids = nodeMapper.selectList(null).stream().map(NodeEntity::getId).toList();
        // Reusing delete also unschedules every node; the empty check avoids delete's 400 when
        // there are no rows.
        if (!ids.isEmpty()) delete(ids);
    }

    /** 节点下拉选项 */
    public List<Map<String, Object>> options() {
        // Null name or code become empty strings because Map.of throws on null values.
        return nodeMapper.selectList(null).stream()
            .map(n -> Map.<String, Object>of("id", n.getId(), "name", StrUtil.nullToEmpty(n.getName()),
                "code", StrUtil.nullToEmpty(n.getCode())))
            .collect(Collectors.toList());
    }

    /** 按请求体中的触发方式（trigger / trigger_args，缺省取节点自身设置）调度或立即运行节点 */
    public Map<String, Object> execute(Long id, Map<String, Object> params) {
        NodeEntity node = nodeMapper.selectById(id);
        if (node == null) throw new BusinessException(404, "节点不存在");
        // A null body becomes an empty map, so both lookups fall back to the node's own settings.
        Map<String, Object> p = params == null ? Map.of() : params;
        // getOrDefault falls back only when the key is absent; a key sent as null gives null, not
        // the node's value.
        Object trigger = p.getOrDefault("trigger", node.getTrigger());
        Object args = p.getOrDefault("trigger_args", node.getTriggerArgs());
        // A non-string trigger_args, such as a map {"interval": 5}, is serialized to JSON text;
        // strings and null pass through unchanged.
        return schedulerService.schedule(node, trigger == null ? null : trigger.toString(), args == null || args instanceof String ? (String) args : JSONUtil.toJsonStr(args));
    }

    private Long currentTenantId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Null when there is no authentication or the principal is not a LoginUser, so such a node
        // is created without a tenant.
        return auth != null && auth.getPrincipal() instanceof LoginUser user ? user.getTenantId() : null;
    }

    private NodeVO toVO(NodeEntity e) {
        return BeanUtil.copyProperties(e, NodeVO.class);
    }
}
