/*
 * Manages the department hierarchy: it lists departments as a nested tree, reads one department
 * with its parent's name, creates and updates departments, sets status in bulk and deletes whole
 * subtrees. Parent links live only in each row's parent id, so the tree helpers load every
 * department, build parent or child id maps in memory and walk them recursively. The create and
 * update paths reject a duplicate name or code before writing. Both update paths call checkParent
 * so that a department cannot be placed under itself or under one of its descendants. Results are
 * ordered maps with snake_case keys built by toDict.
 */
package com.payment.platform.module.system.dept.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.module.system.dept.dto.DeptCreateDTO;
import com.payment.platform.module.system.dept.dto.DeptUpdateDTO;
import com.payment.platform.module.system.dept.entity.DeptEntity;
import com.payment.platform.module.system.dept.mapper.DeptMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DeptService {

    private final DeptMapper deptMapper;

    /**
     * The name filter is a substring match and the status filter an exact match; a null or blank
     * filter is skipped, and rows are sorted by order so siblings keep that order in the tree.
     */
    public List<Map<String, Object>> getDeptTree(String name, String status) {
        LambdaQueryWrapper<DeptEntity> wrapper = new LambdaQueryWrapper<>();
        if (name != null && !name.isBlank()) {
            wrapper.like(DeptEntity::getName, name);
        }
        if (status != null && !status.isBlank()) {
            wrapper.eq(DeptEntity::getStatus, status);
        }
        wrapper.orderByAsc(DeptEntity::getOrder);

        List<DeptEntity> list = deptMapper.selectList(wrapper);
        // Each toDict map is a mutable LinkedHashMap, which traversalToTree needs because it adds
        // a children entry to every node.
        return traversalToTree(list.stream().map(this::toDict).toList());
    }

    public Map<String, Object> getDetail(Long id) {
        DeptEntity dept = deptMapper.selectById(id);
        if (dept == null) {
            throw new BusinessException(404, "部门不存在");
        }
        Map<String, Object> result = toDict(dept);
        // parent_name stays null when there is no parent id or the parent row no longer exists.
        if (dept.getParentId() != null) {
            DeptEntity parent = deptMapper.selectById(dept.getParentId());
            if (parent != null) {
                result.put("parent_name", parent.getName());
            }
        }
        return result;
    }

    /**
     * Takes a loose map; name and code are cast to String, so a value of another type fails with a
     * ClassCastException.
     */
    public Map<String, Object> create(Map<String, Object> data) {
        String name = (String) data.get("name");
        String code = (String) data.get("code");

        // 校验重复名称
        if (deptMapper.exists(new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getName, name))) {
            throw new BusinessException(400, "创建失败，该部门已存在");
        }
        // 校验重复编码
        if (code != null && deptMapper.exists(new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getCode, code))) {
            throw new BusinessException(400, "创建失败，编码已存在");
        }

        DeptEntity e = toEntity(data);
        deptMapper.insert(e);
        return toDict(e);
    }

    /**
     * Does the same as create but copies the DTO fields directly; the entity is built first and
     * inserted only after both duplicate checks pass.
     */
    public Map<String, Object> createFromDTO(DeptCreateDTO dto) {
        DeptEntity e = new DeptEntity();
        e.setName(dto.getName());
        e.setCode(dto.getCode());
        e.setOrder(dto.getOrder());
        e.setLeader(dto.getLeader());
        e.setPhone(dto.getPhone());
        e.setEmail(dto.getEmail());
        e.setParentId(dto.getParentId());
        e.setStatus(dto.getStatus());
        e.setDescription(dto.getDescription());

        String name = dto.getName();
        String code = dto.getCode();

        if (deptMapper.exists(new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getName, name))) {
            throw new BusinessException(400, "创建失败，该部门已存在");
        }
        if (code != null && deptMapper.exists(new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getCode, code))) {
            throw new BusinessException(400, "创建失败，编码已存在");
        }

        deptMapper.insert(e);
        return toDict(e);
    }

    public Map<String, Object> updateFromDTO(DeptUpdateDTO dto) {
        DeptEntity dept = deptMapper.selectById(dto.getId());
        if (dept == null) {
            throw new BusinessException(404, "更新失败，该部门不存在");
        }
        // The old values are captured before the setters below overwrite dept; comparing against
        // dept afterwards would always find the name and code unchanged and skip the duplicate
        // checks.
        String oldName = dept.getName();
        String oldCode = dept.getCode();

        // 逐字段更新（仅修改非 null 的字段）
        if (dto.getName() != null) dept.setName(dto.getName());
        if (dto.getCode() != null) dept.setCode(dto.getCode());
        if (dto.getOrder() != null) dept.setOrder(dto.getOrder());
        if (dto.getLeader() != null) dept.setLeader(dto.getLeader());
        if (dto.getPhone() != null) dept.setPhone(dto.getPhone());
        if (dto.getEmail() != null) dept.setEmail(dto.getEmail());
        if (dto.getParentId() != null) dept.setParentId(dto.getParentId());
        if (dto.getStatus() != null) dept.setStatus(dto.getStatus());
        if (dto.getDescription() != null) dept.setDescription(dto.getDescription());

        // 校验重复名称
        String name = dto.getName();
        if (name != null && !name.equals(oldName)) {
            DeptEntity exist = deptMapper.selectOne(
                    new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getName, name));
            if (exist != null && !exist.getId().equals(dto.getId())) {
                throw new BusinessException(400, "更新失败，部门名称重复");
            }
        }
        String code = dto.getCode();
        if (code != null && !code.equals(oldCode)) {
            DeptEntity exist = deptMapper.selectOne(
                    new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getCode, code));
            if (exist != null && !exist.getId().equals(dto.getId())) {
                throw new BusinessException(400, "更新失败，部门编码已存在");
            }
        }
        // This checks the requested parent rather than the merged one, so a null parent in the DTO
        // skips the check.
        checkParent(dto.getId(), dto.getParentId());

        deptMapper.updateById(dept);
        // Reloads the row so the result reflects what was stored.
        return toDict(deptMapper.selectById(dto.getId()));
    }

    /**
     * Unlike updateFromDTO, this writes a fresh entity built from data, so only the keys present
     * in data are set on it.
     */
    public Map<String, Object> update(Long id, Map<String, Object> data) {
        DeptEntity dept = deptMapper.selectById(id);
        if (dept == null) {
            throw new BusinessException(404, "更新失败，该部门不存在");
        }

        // 校验重复名称
        String name = (String) data.get("name");
        // The name is compared with the stored value, so resending the current name skips the
        // lookup; the same holds for the code below.
        if (name != null && !name.equals(dept.getName())) {
            DeptEntity exist = deptMapper.selectOne(
                    new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getName, name));
            if (exist != null && !exist.getId().equals(id)) {
                throw new BusinessException(400, "更新失败，部门名称重复");
            }
        }
        // 校验重复编码
        String code = (String) data.get("code");
        if (code != null && !code.equals(dept.getCode())) {
            DeptEntity exist = deptMapper.selectOne(
                    new LambdaQueryWrapper<DeptEntity>().eq(DeptEntity::getCode, code));
            if (exist != null && !exist.getId().equals(id)) {
                throw new BusinessException(400, "更新失败，部门编码已存在");
            }
        }

        // Puts the path id into the caller's map, overwriting any id already there, so that
        // toEntity sets it and updateById targets this row.
        data.put("id", id);
        DeptEntity e = toEntity(data);
        // A null or absent parent_id leaves the entity's parent null, which skips the check.
        checkParent(id, e.getParentId());
        deptMapper.updateById(e);
        return toDict(deptMapper.selectById(id));
    }

    /** 上级部门不能是自身或其下级（未给出上级时不校验） */
    private void checkParent(Long id, Long parentId) {
        // getDeptAndChildrenIds includes id itself, so a parent equal to id is rejected too; with
        // links 1→[2] and 2→[3], moving 1 under 3 fails because 3 is in [1, 2, 3].
        if (parentId != null && getDeptAndChildrenIds(id).contains(parentId)) {
            throw new BusinessException(400, "更新失败，上级部门不能是自身或其下级");
        }
    }

    /**
     * With status "0", each id expands to itself plus all its ancestors; with any other status, it
     * expands to itself plus all its descendants. An id reached from several inputs is listed, and
     * updated, once per occurrence.
     */
    public void batchSetStatus(List<Long> ids, String status) {
        List<DeptEntity> all = deptMapper.selectList(null);
        List<Long> totalIds = new ArrayList<>();

        if ("0".equals(status)) {
            Map<Long, Long> parentIdMap = buildParentIdMap(all);
            for (Long id : ids) {
                totalIds.addAll(getParentRecursion(id, parentIdMap));
            }
        } else {
            Map<Long, List<Long>> childIdMap = buildChildIdMap(all);
            for (Long id : ids) {
                totalIds.addAll(getChildRecursion(id, childIdMap));
            }
        }

        // 逐条更新状态
        for (Long id : totalIds) {
            // Each update sends an entity that carries only the id and the status.
            DeptEntity e = new DeptEntity();
            e.setId(id);
            e.setStatus(status);
            deptMapper.updateById(e);
        }
    }

    /**
     * 获取指定部门及其所有子孙后代部门的 ID 列表（含自身）
     */
    public List<Long> getDeptAndChildrenIds(Long deptId) {
        // A null id returns an empty list without querying.
        if (deptId == null) return List.of();
        List<DeptEntity> all = deptMapper.selectList(null);
        Map<Long, List<Long>> childMap = buildChildIdMap(all);
        return getChildRecursion(deptId, childMap);
    }

    public void delete(List<Long> ids) {
        // An empty list is rejected; the set merges overlapping subtrees, so with ids [1, 2] and
        // links 1→[2], 2→[3] the ids deleted are {1, 2, 3}, each once.
        if (ids.isEmpty()) {
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        }
        // 找到所有被删除节点及其子孙后代
        List<DeptEntity> all = deptMapper.selectList(null);
        Map<Long, List<Long>> childMap = buildChildIdMap(all);
        Set<Long> deleteSet = new HashSet<>(ids);
        for (Long id : ids) {
            deleteSet.addAll(getChildRecursion(id, childMap));
        }
        // 批量删除
        deptMapper.deleteBatchIds(new ArrayList<>(deleteSet));
    }

    // --- 转换 ---

    private Map<String, Object> toDict(DeptEntity d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("uuid", d.getUuid());
        m.put("name", d.getName());
        m.put("order", d.getOrder());
        m.put("code", d.getCode());
        m.put("leader", d.getLeader());
        m.put("phone", d.getPhone());
        m.put("email", d.getEmail());
        m.put("parent_id", d.getParentId());
        // Always null here; only getDetail fills it in.
        m.put("parent_name", null); // 单独查
        m.put("status", d.getStatus());
        m.put("description", d.getDescription());
        return m;
    }

    /**
     * Only keys present in the map are copied, so a key with a null value sets that field to null
     * and an absent key leaves it unset; parent_id is the exception and is set only when its value
     * is non-null. id and parent_id are parsed through toString, so both numbers and strings work,
     * while order must already be an Integer.
     */
    private DeptEntity toEntity(Map<String, Object> data) {
        DeptEntity e = new DeptEntity();
        if (data.containsKey("id")) e.setId(Long.valueOf(data.get("id").toString()));
        if (data.containsKey("name")) e.setName((String) data.get("name"));
        if (data.containsKey("order")) e.setOrder((Integer) data.get("order"));
        if (data.containsKey("code")) e.setCode((String) data.get("code"));
        if (data.containsKey("leader")) e.setLeader((String) data.get("leader"));
        if (data.containsKey("phone")) e.setPhone((String) data.get("phone"));
        if (data.containsKey("email")) e.setEmail((String) data.get("email"));
        if (data.get("parent_id") != null) e.setParentId(Long.valueOf(data.get("parent_id").toString()));
        if (data.containsKey("status")) e.setStatus((String) data.get("status"));
        if (data.containsKey("description")) e.setDescription((String) data.get("description"));
        return e;
    }

    /**
     * Builds the forest in one pass after filling the id map, so a child can attach to a parent
     * that appears later in the list; a node whose parent was filtered out becomes a root. For
     * example, ids 1, 2 (parent 1) and 3 (parent 9, absent) give roots [1, 3], and 1 has children
     * [2].
     */
    private List<Map<String, Object>> traversalToTree(List<Map<String, Object>> nodes) {
        List<Map<String, Object>> tree = new ArrayList<>();
        Map<Object, Map<String, Object>> nodeMap = new LinkedHashMap<>();
        for (Map<String, Object> n : nodes) nodeMap.put(n.get("id"), n);

        for (Map<String, Object> n : nodes) {
            // Ensures every node has the key, set to null until a child attaches, so leaves keep a
            // null children entry.
            if (!n.containsKey("children")) n.put("children", null);
            Object pid = n.get("parent_id");
            if (pid == null) { tree.add(n); continue; }
            Map<String, Object> parent = nodeMap.get(pid);
            if (parent != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("children");
                if (children == null) { children = new ArrayList<>(); parent.put("children", children); }
                children.add(n);
            } else {
                // 父级被筛掉时作为根返回
                tree.add(n);
            }
        }
        return tree;
    }

    private Map<Long, Long> buildParentIdMap(List<DeptEntity> all) {
        Map<Long, Long> map = new HashMap<>();
        for (DeptEntity d : all) if (d.getParentId() != null) map.put(d.getId(), d.getParentId());
        return map;
    }

    /**
     * Walks parent links upward, starting with id itself; with {3→2, 2→1}, id 3 yields [3, 2, 1].
     */
    private List<Long> getParentRecursion(Long id, Map<Long, Long> parentMap) {
        List<Long> r = new ArrayList<>(); r.add(id);
        Long parentId = parentMap.get(id);
        while (parentId != null) { r.add(parentId); parentId = parentMap.get(parentId); }
        return r;
    }

    /**
     * Maps each parent id to its direct children in list order; root departments appear only as
     * keys.
     */
    private Map<Long, List<Long>> buildChildIdMap(List<DeptEntity> all) {
        Map<Long, List<Long>> map = new HashMap<>();
        for (DeptEntity d : all) {
            if (d.getParentId() != null) map.computeIfAbsent(d.getParentId(), (key) -> new ArrayList<>()).add(d.getId());
        }
        return map;
    }

    /**
     * Walks the tree depth-first, listing each node before its children; with {1→[2, 5], 2→[3]},
     * id 1 yields [1, 2, 3, 5], and an id with no children yields just itself.
     */
    private List<Long> getChildRecursion(Long id, Map<Long, List<Long>> map) {
        List<Long> r = new ArrayList<>(); r.add(id);
        for (Long c : map.getOrDefault(id, List.of())) r.addAll(getChildRecursion(c, map));
        return r;
    }
}
