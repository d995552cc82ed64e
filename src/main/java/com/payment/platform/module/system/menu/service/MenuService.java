/*
 * Manages a menu hierarchy stored as rows linked by parentId. For the tree view, rows are copied
 * into MenuVO, linked in memory into child lists, and type 4 entries are rewritten as
 * external-link routes. Create and update check title uniqueness within a parent and the allowed
 * parent and child types. Update also checks that a new parent is not the menu itself or one of
 * its descendants. Delete and status changes act on whole subtrees or ancestor chains, computed
 * from id maps built after loading the full table.
 */
package com.payment.platform.module.system.menu.service;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.module.system.menu.dto.MenuCreateDTO;
import com.payment.platform.module.system.menu.dto.MenuUpdateDTO;
import com.payment.platform.module.system.menu.dto.MenuVO;
import com.payment.platform.module.system.menu.entity.MenuEntity;
import com.payment.platform.module.system.menu.mapper.MenuMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MenuService {
  private final MenuMapper menuMapper;

  /**
   * Name is a contains match and status is exact. Rows arrive sorted by order ascending, and each
   * sibling list keeps that order because traversalToTree walks the list in sequence.
   */
  public List<MenuVO> getMenuTree(String name, String status) {
    var wrapper = new LambdaQueryWrapper<MenuEntity>();
    if (name != null && !name.isBlank()) {
      wrapper.like(MenuEntity::getName, name);
    }
    if (status != null && !status.isBlank()) {
      wrapper.eq(BaseEntity::getStatus, status);
    }
    wrapper.orderByAsc(MenuEntity::getOrder);
    var list = menuMapper.selectList(wrapper);
    var flat = list.stream().map(this::toVO).toList();
    // A node whose parent was filtered out becomes a root of the filtered result.
    var tree = traversalToTree(new ArrayList<>(flat));
    transformExternalMenus(tree);
    return tree;
  }

  public MenuVO getMenuDetail(Long id) {
    var menu = menuMapper.selectById(id);
    if (menu == null) {
      throw new BusinessException(404, "菜单不存在");
    }
    var vo = toVO(menu);
    // parentName is filled only when the parent row still exists; otherwise it stays as copied.
    if (menu.getParentId() != null) {
      var parent = menuMapper.selectById(menu.getParentId());
      if (parent != null) {
        vo.setParentName(parent.getName());
      }
    }
    return vo;
  }

  public MenuVO createMenu(MenuCreateDTO dto) {
    var title = dto.getTitle();
    var parentId = dto.getParentId();

    // 按 title 判重（有父级时限定同一父级）
    var wrapper = new LambdaQueryWrapper<MenuEntity>().eq(MenuEntity::getTitle, title);
    if (parentId != null) {
      wrapper.eq(MenuEntity::getParentId, parentId);
    } else {
      wrapper.isNull(MenuEntity::getParentId);
    }
    if (menuMapper.exists(wrapper)) {
      throw new BusinessException(400, "创建失败，该菜单已存在");
    }

    // 父子类型合法性
    validateParentChildType(parentId, dto.getType());

    var entity = BeanUtil.copyProperties(dto, MenuEntity.class);
    // insert is expected to set the generated id on the entity; that id is then used to reload the
    // row for the response.
    menuMapper.insert(entity);

    return toVO(menuMapper.selectById(entity.getId()));
  }

  public MenuVO updateMenu(Long id, MenuUpdateDTO dto) {
    var menu = menuMapper.selectById(id);
    if (menu == null) {
      throw new BusinessException(404, "更新失败，该菜单不存在");
    }

    // 父子类型合法性（用更新后的值）
    var parentId = dto.getParentId() != null ? dto.getParentId() : menu.getParentId();
    var type = dto.getType() != null ? dto.getType() : menu.getType();
    validateParentChildType(parentId, type);

    // title 有变化时判重（有父级时限定同一父级）
    var title = dto.getTitle();
    // The check runs only when the title actually changes, so resending the current title does not
    // collide with the menu itself.
    if (title != null && !title.equals(menu.getTitle())) {
      var wrapper = new LambdaQueryWrapper<MenuEntity>().eq(MenuEntity::getTitle, title);
      if (parentId != null) {
        wrapper.eq(MenuEntity::getParentId, parentId);
      } else {
        wrapper.isNull(MenuEntity::getParentId);
      }
      if (menuMapper.exists(wrapper)) {
        throw new BusinessException(400, "更新失败，菜单标题重复");
      }
    }

    // 父级菜单必须存在，且不能是自身或其下级
    if (parentId != null) {
      var parent = menuMapper.selectById(parentId);
      if (parent == null) {
        throw new BusinessException(400, "更新失败，父级菜单不存在");
      }
      // The descendant map is rebuilt from a fresh full-table load. The recursion returns the menu
      // plus all its descendants, so moving menu 1 under grandchild 5 finds 5 in [1, 3, 5] and is
      // rejected, which prevents a cycle.
      if (getChildRecursion(id, buildChildIdMap(menuMapper.selectList(null))).contains(parentId)) {
        throw new BusinessException(400, "更新失败，父级菜单不能是自身或其下级");
      }
    }

    var entity = BeanUtil.copyProperties(dto, MenuEntity.class);
    // The path id is set after the copy, so it wins over any id carried in the DTO.
    entity.setId(id);
    menuMapper.updateById(entity);

    // 传入 status 时，按状态递归同步相关菜单
    if (dto.getStatus() != null) {
      // Runs after the row update and cascades: status "0" also reaches all ancestors, and any
      // other value reaches all descendants. The menu itself is written again with the same
      // status.
      batchSetMenuStatus(List.of(id), dto.getStatus());
    }

    return toVO(menuMapper.selectById(id));
  }

  public void deleteMenus(List<Long> ids) {
    if (ids.isEmpty()) {
      throw new BusinessException(400, "删除失败，删除对象不能为空");
    }
    var all = menuMapper.selectList(null);
    var childIdMap = buildChildIdMap(all);
    // 收集每个 id 及其所有子孙后合并
    var deleteSet = new HashSet<>(ids);
    for (var id : ids) {
      // For example, deleting 1 together with its child 3 sends 3 only once.
      deleteSet.addAll(getChildRecursion(id, childIdMap));
    }
    menuMapper.deleteBatchIds(new ArrayList<>(deleteSet));
  }

  /**
   * Status "0" walks up from each id through its ancestors, and any other status walks down
   * through its descendants. totalIds can hold an id more than once: ids 3 and 5 under parent 1
   * both add 1, which is then updated twice. Each update uses an entity carrying only id and
   * status.
   */
  public void batchSetMenuStatus(List<Long> ids, String status) {
    var all = menuMapper.selectList(null);
    var totalIds = new ArrayList<Long>();

    if ("0".equals(status)) {
      // 状态为 "0"：自身及所有上级
      var parentIdMap = buildParentIdMap(all);
      for (var id : ids) {
        totalIds.addAll(getParentRecursion(id, parentIdMap));
      }
    } else {
      // 其他状态：自身及所有下级
      var childIdMap = buildChildIdMap(all);
      for (var id : ids) {
        totalIds.addAll(getChildRecursion(id, childIdMap));
      }
    }

    for (var id : totalIds) {
      var e = new MenuEntity();
      e.setId(id);
      e.setStatus(status);
      menuMapper.updateById(e);
    }
  }

  // ─────────────── 私有方法 ───────────────

  private MenuVO toVO(MenuEntity m) {
    return BeanUtil.copyProperties(m, MenuVO.class);
  }

  /** 父子菜单类型校验 */
  private void validateParentChildType(Long parentId, Integer childType) {
    if (parentId == null) {
      // 顶级菜单：只能是目录、菜单、外链
      if (childType != null && !List.of(1, 2, 4).contains(childType)) {
        throw new BusinessException(400, "顶级菜单仅允许目录、菜单或外链类型");
      }
      return;
    }
    var parent = menuMapper.selectById(parentId);
    if (parent == null) {
      throw new BusinessException(400, "父级菜单不存在");
    }
    var pt = parent.getType();
    if (pt == 1) {
      // 目录下新增：目录 / 菜单 / 外链
      if (childType != null && !List.of(1, 2, 4).contains(childType)) {
        throw new BusinessException(400, "目录下仅允许新增目录、菜单或外链");
      }
    } else if (pt == 2) {
      // 菜单下新增：只能是按钮
      if (childType == null || childType != 3) {
        throw new BusinessException(400, "菜单下仅允许新增按钮");
      }
    } else {
      throw new BusinessException(400, "菜单或链接类型下不允许新增子菜单");
    }
  }

  // ── 递归工具 ──

  private Map<Long, Long> buildParentIdMap(List<MenuEntity> all) {
    var map = new HashMap<Long, Long>();
    for (var m : all) {
      if (m.getParentId() != null) {
        map.put(m.getId(), m.getParentId());
      }
    }
    return map;
  }

  /**
   * Returns the id followed by its ancestors, nearest first. For example, 5 under 3 under 1 gives
   * [5, 3, 1], and an id with no entry gives just itself.
   */
  private List<Long> getParentRecursion(Long id, Map<Long, Long> parentMap) {
    var r = new ArrayList<Long>();
    r.add(id);
    var parentId = parentMap.get(id);
    while (parentId != null) {
      r.add(parentId);
      parentId = parentMap.get(parentId);
    }
    return r;
  }

  /**
   * Maps parent id to its direct child ids, in the order the rows were returned.
   */
  private Map<Long, List<Long>> buildChildIdMap(List<MenuEntity> all) {
    var map = new HashMap<Long, List<Long>>();
    for (var m : all) {
      if (m.getParentId() != null) {
        map.computeIfAbsent(m.getParentId(), k -> new ArrayList<>()).add(m.getId());
      }
    }
    return map;
  }

  /**
   * Depth-first and pre-order: the id comes first, then each child's subtree. For example, 1 with
   * children 3 and 4, and 5 under 3, gives [1, 3, 5, 4].
   */
  private List<Long> getChildRecursion(Long id, Map<Long, List<Long>> idMap) {
    var result = new ArrayList<Long>();
    result.add(id);
    var children = idMap.getOrDefault(id, List.of());
    for (var childId : children) {
      result.addAll(getChildRecursion(childId, idMap));
    }
    return result;
  }

  // ── 树构建 ──

  private List<MenuVO> traversalToTree(List<MenuVO> nodes) {
    var tree = new ArrayList<MenuVO>();
    var nodeMap = new LinkedHashMap<Long, MenuVO>();
    for (var node : nodes) {
      nodeMap.put(node.getId(), node);
    }

    for (var node : nodes) {
      var pid = node.getParentId();
      var parent = pid == null ? null : nodeMap.get(pid);
      if (parent == null) {
        tree.add(node);
      } else {
        if (parent.getChildren() == null) {
          parent.setChildren(new ArrayList<>());
        }
        parent.getChildren().add(node);
      }
    }
    return tree;
  }

  /** 将 type=4 的外链菜单转换为指向外链组件的路由 */
  private void transformExternalMenus(List<MenuVO> items) {
    for (var item : items) {
      if (Integer.valueOf(4).equals(item.getType())) {
        var originalUrl = item.getRoutePath() != null ? item.getRoutePath() : "";
        var routeName = item.getRouteName() != null ? item.getRouteName() : "external";
        item.setRoutePath("/" + routeName);
        item.setComponentPath("module_system/menu/ExternalLink");
        item.setParams(List.of(Map.of("key", "url", "value", originalUrl)));
      }
      if (item.getChildren() != null) {
        transformExternalMenus(item.getChildren());
      }
    }
  }
}
