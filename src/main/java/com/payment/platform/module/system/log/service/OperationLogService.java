/*
 * Reads, pages, deletes and exports operation log records through the mapper, copying each entity
 * into a view object. Paging and export share one filter builder, buildQuery, which turns an
 * optional query DTO into a lambda wrapper. A filter added there therefore changes both the page
 * results and the exported rows. Paging orders the newest records first by creation time. Export
 * loads every matching row in a single query and renders it as an Excel byte array.
 */
package com.payment.platform.module.system.log.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.base.UserBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.module.system.log.dto.OperationLogQueryDTO;
import com.payment.platform.module.system.log.dto.OperationLogVO;
import com.payment.platform.module.system.log.entity.OperationLogEntity;
import com.payment.platform.module.system.log.mapper.OperationLogMapper;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class OperationLogService {
  private final OperationLogMapper operationLogMapper;

  /**
   * Throws a 404 business error when no row has this id, so callers never receive null.
   */
  public OperationLogVO getDetail(Long id) {
    var e = operationLogMapper.selectById(id);
    if (e == null) {
      throw new BusinessException(404, "日志不存在");
    }
    return toVO(e);
  }

  public PageResult<OperationLogVO> getPage(
      int pageNo, int pageSize, OperationLogQueryDTO query) {
    var w = buildQuery(query);
    // The ordering is added here and not in buildQuery, so export rows come back in whatever order
    // the database returns.
    w.orderByDesc(BaseEntity::getCreatedTime);
    // pageNo is passed straight through as the page's current index, and the total comes from the
    // page query's count.
    var page = new Page<OperationLogEntity>(pageNo, pageSize);
    var result = operationLogMapper.selectPage(page, w);

    var vos = result.getRecords().stream().map(this::toVO).collect(Collectors.toList());
    // The result echoes the requested pageNo and pageSize rather than values read back from the
    // page object.
    return PageResult.of(pageNo, pageSize, result.getTotal(), vos);
  }

  @Transactional
  public void delete(List<Long> ids) {
    // An empty list is rejected with 400 before the batch delete runs; a null list fails on
    // isEmpty with a NullPointerException.
    if (ids.isEmpty()) {
      throw new BusinessException(400, "删除失败，删除对象不能为空");
    }
    operationLogMapper.deleteBatchIds(ids);
  }

  public byte[] export(OperationLogQueryDTO query) {
    // No paging here: every row the filter matches is loaded into memory at once.
    var list = operationLogMapper.selectList(buildQuery(query));
    var vos = list.stream().map(this::toVO).collect(Collectors.toList());

    // Each view object becomes a map from property name to value, so the mapping below can pick
    // columns by key.
    var data =
        vos.stream().map(vo -> BeanUtil.beanToMap(vo)).collect(Collectors.toList());
    // EasyExcel has no converter for OffsetDateTime: time cells are written as text.
    data.forEach(m -> m.replaceAll((k, v) -> v instanceof OffsetDateTime ? v.toString() : v));

    // Arguments alternate between key and header, and each key must match a property name that
    // beanToMap produces from OperationLogVO.
    var mapping =
        ExcelUtil.buildMapping(
            "id", "ID",
            "type", "日志类型",
            "requestPath", "请求路径",
            "requestMethod", "请求方法",
            "requestPayload", "请求参数",
            "requestIp", "请求IP",
            "loginLocation", "登录位置",
            "requestOs", "操作系统",
            "requestBrowser", "浏览器",
            "responseCode", "响应状态码",
            "responseJson", "响应JSON",
            "processTime", "处理时间",
            "status", "状态",
            "description", "描述",
            "createdTime", "创建时间",
            "updatedTime", "更新时间",
            "createdId", "创建人ID",
            "updatedId", "更新人ID");

    return ExcelUtil.exportToExcel(data, mapping);
  }

  /**
   * A null query yields an empty wrapper that matches every row. Text filters are skipped when
   * blank, so an empty string means no filter. Path and description use a contains match and the
   * other fields use exact equality. Columns inherited from BaseEntity and UserBaseEntity are
   * referenced through those types.
   */
  private LambdaQueryWrapper<OperationLogEntity> buildQuery(OperationLogQueryDTO q) {
    var w = new LambdaQueryWrapper<OperationLogEntity>();
    if (q == null) return w;
    if (q.getType() != null) w.eq(OperationLogEntity::getType, q.getType());
    if (StrUtil.isNotBlank(q.getRequestPath()))
      w.like(OperationLogEntity::getRequestPath, q.getRequestPath());
    if (StrUtil.isNotBlank(q.getRequestMethod()))
      w.eq(OperationLogEntity::getRequestMethod, q.getRequestMethod());
    if (StrUtil.isNotBlank(q.getRequestIp()))
      w.eq(OperationLogEntity::getRequestIp, q.getRequestIp());
    if (q.getResponseCode() != null)
      w.eq(OperationLogEntity::getResponseCode, q.getResponseCode());
    if (StrUtil.isNotBlank(q.getDescription()))
      w.like(BaseEntity::getDescription, q.getDescription());
    if (StrUtil.isNotBlank(q.getStatus())) w.eq(BaseEntity::getStatus, q.getStatus());
    if (q.getCreatedId() != null) w.eq(UserBaseEntity::getCreatedId, q.getCreatedId());
    if (q.getUpdatedId() != null) w.eq(UserBaseEntity::getUpdatedId, q.getUpdatedId());
    return w;
  }

  /**
   * Copies same-named properties, and VO fields with no counterpart in the entity keep their
   * defaults.
   */
  private OperationLogVO toVO(OperationLogEntity e) {
    return BeanUtil.copyProperties(e, OperationLogVO.class);
  }
}
