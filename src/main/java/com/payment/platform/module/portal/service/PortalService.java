/*
 * Handles create, read, update and delete for application records in app_portal through
 * ApplicationMapper, copying matching properties from entity to ApplicationVO, and also returns a
 * fixed list of module plugin descriptors. Any lookup by a single id goes through requireOne,
 * which turns a missing row into a 404 BusinessException. Create and update read a loosely typed
 * map keyed by snake_case names, then read the row back after writing so the response shows what
 * was stored. Each method that writes runs in its own transaction.
 */
package com.payment.platform.module.portal.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.portal.dto.ApplicationVO;
import com.payment.platform.module.portal.entity.ApplicationEntity;
import com.payment.platform.module.portal.mapper.ApplicationMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Service
public class PortalService {
  private final ApplicationMapper applicationMapper;

  // --- 应用 ---

  public ApplicationVO getDetail(Long id) {
    // Goes through requireOne, so an unknown id gives a 404 instead of a null result.
    return BeanUtil.copyProperties(requireOne(id), ApplicationVO.class);
  }

  public PageResult<ApplicationVO> getPage(int pageNo, int pageSize) {
    // The null query wrapper applies no filter, so every row is paged. The response echoes the
    // requested pageNo and pageSize rather than values taken from the result.
    Page<ApplicationEntity> page = new Page<>(pageNo, pageSize);
    Page<ApplicationEntity> result = applicationMapper.selectPage(page, null);
    return PageResult.of(
        pageNo,
        pageSize,
        result.getTotal(),
        result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
  }

  @Transactional
  public ApplicationVO create(Map<String, Object> body) {
    ApplicationEntity entity = new ApplicationEntity();
    // Missing keys leave the field null. A value under these keys that is not a String fails the
    // cast with ClassCastException.
    entity.setName((String) body.get("name"));
    entity.setAccessUrl((String) body.get("access_url"));
    entity.setIconUrl((String) body.get("icon_url"));
    if (body.containsKey("description")) {
      entity.setDescription((String) body.get("description"));
    }
    applicationMapper.insert(entity);
    // insert writes the generated id back into the entity, and that id is used to read the stored
    // row again, so the returned VO includes values set during the insert.
    return BeanUtil.copyProperties(applicationMapper.selectById(entity.getId()), ApplicationVO.class);
  }

  @Transactional
  public ApplicationVO update(Long id, Map<String, Object> body) {
    ApplicationEntity exist = requireOne(id);
    // Works as a partial patch: only keys present in the body are applied. A key that is present
    // with a null value passes null to the setter.
    if (body.containsKey("name")) {
      exist.setName((String) body.get("name"));
    }
    if (body.containsKey("access_url")) {
      exist.setAccessUrl((String) body.get("access_url"));
    }
    if (body.containsKey("icon_url")) {
      exist.setIconUrl((String) body.get("icon_url"));
    }
    if (body.containsKey("description")) {
      exist.setDescription((String) body.get("description"));
    }
    applicationMapper.updateById(exist);
    return BeanUtil.copyProperties(applicationMapper.selectById(id), ApplicationVO.class);
  }

  @Transactional
  public void delete(List<Long> ids) {
    // A null or empty id list is rejected with 400 before any database call.
    if (ids == null || ids.isEmpty()) {
      throw new BusinessException(400, "删除失败，删除对象不能为空");
    }
    applicationMapper.deleteBatchIds(ids);
  }

  @Transactional
  public void batchSetStatus(List<Long> ids, String status) {
    if (ids == null || ids.isEmpty()) {
      throw new BusinessException(400, "参数不能为空");
    }
    if (StrUtil.isBlank(status)) {
      throw new BusinessException(400, "状态值不能为空");
    }
    // Ids with no row are skipped without error. Each found row is updated separately, so three
    // matching ids mean three update calls inside the one transaction.
    List<ApplicationEntity> entities = applicationMapper.selectBatchIds(ids);
    for (ApplicationEntity e : entities) {
      e.setStatus(status);
      applicationMapper.updateById(e);
    }
  }

  private ApplicationEntity requireOne(Long id) {
    ApplicationEntity e = applicationMapper.selectById(id);
    if (e == null) {
      throw new BusinessException(404, "应用不存在");
    }
    return e;
  }

  /**
   * 列出各模块插件的固定描述信息（目录、路由前缀、名称、版本等），供管理端展示。
   */
  public List<Map<String, Object>> plugins() {
    // Built from constants on every call with no database access, so the list always holds these
    // four entries in this order.
    List<Map<String, Object>> list = new ArrayList<>();
    list.add(
        pluginInfo(
            "module_payment",
            "/payment",
            true,
            "payment",
            "因公付款服务",
            "1.0.0",
            "基于支付宝企业码的因公付款服务系统核心模块",
            false,
            List.of("payment", "enterprise", "expense", "alipay")));
    list.add(
        pluginInfo(
            "module_task",
            "/task",
            true,
            "task",
            "任务与工作流",
            "1.0.0",
            "定时任务、Prefect 工作流等子模块。",
            true,
            List.of("task", "cron", "workflow")));
    list.add(
        pluginInfo(
            "module_generator",
            "/generator",
            true,
            "generator",
            "代码生成",
            "1.0.0",
            "基于数据表与模板的代码生成（gencode）。",
            true,
            List.of("generator", "codegen")));
    list.add(
        pluginInfo(
            "module_example",
            "/example",
            true,
            "example",
            "示例插件",
            "1.0.0",
            "演示 module_* 目录约定与动态路由注册（demo / demo01）。",
            true,
            List.of("demo", "sample")));
    return list;
  }

  private Map<String, Object> pluginInfo(
      String moduleDir,
      String routePrefix,
      boolean hasManifest,
      String name,
      String title,
      String version,
      String description,
      boolean optional,
      List<String> tags) {
    // LinkedHashMap keeps insertion order, so the keys come out in the order they are put here.
    // manifest_name_mismatch is always false.
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("module_dir", moduleDir);
    info.put("route_prefix", routePrefix);
    info.put("has_manifest", hasManifest);
    info.put("name", name);
    info.put("title", title);
    info.put("version", version);
    info.put("description", description);
    info.put("optional", optional);
    info.put("tags", tags);
    info.put("manifest_name_mismatch", false);
    return info;
  }

  private ApplicationVO toVO(ApplicationEntity e) {
    return BeanUtil.copyProperties(e, ApplicationVO.class);
  }
}
