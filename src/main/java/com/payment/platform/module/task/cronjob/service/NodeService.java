package com.payment.platform.module.task.cronjob.service;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.task.cronjob.dto.NodeVO;
import com.payment.platform.module.task.cronjob.entity.NodeEntity;
import com.payment.platform.module.task.cronjob.mapper.NodeMapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定时任务Node Service
 */
@Service
@RequiredArgsConstructor
public class NodeService {

    private final NodeMapper nodeMapper;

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
        nodeMapper.insert(entity);
        // Reads the row back after insert so the result carries the generated id and any columns
        // the database fills in.
        return toVO(nodeMapper.selectById(entity.getId()));
    }

    /** 更新节点 */
    @Transactional
    public NodeVO update(Long id, NodeEntity entity) {
        NodeEntity exist = nodeMapper.selectById(id);
        if (exist == null) throw new BusinessException(404, "节点不存在");

        // The path id wins over any id in the body, so the body cannot redirect the update to
        // another row.
        entity.setId(id);
        // Only non-null fields of the entity are written, so omitted fields keep their stored
        // values.
        nodeMapper.updateById(entity);

        // Re-reads the stored row because the incoming entity may hold only the fields that
        // changed.
        return toVO(nodeMapper.selectById(id));
    }

    /** 删除节点 */
    @Transactional
    public void delete(List<Long> ids) {
        // A null list fails here with a NullPointerException rather than the 400 error.
        if (ids.isEmpty()) {
            throw new BusinessException(HttpStatus.BAD_REQUEST.value(), "删除失败，删除对象不能为空");
        }
        // Ids with no matching row are ignored, so deleting them raises no error.
        nodeMapper.deleteBatchIds(ids);
    }

    private NodeVO toVO(NodeEntity e) {
        return BeanUtil.copyProperties(e, NodeVO.class);
    }
}
