/*
 * Manages dictionary types and their data rows through two MyBatis-Plus mappers, and keeps a Redis
 * copy of each type's data list under the SYSTEM_DICT key prefix, a colon and the type code. Reads
 * of a type's data try the cache first, fall back to the database and write the result back. After
 * its database change, every write method rebuilds, blanks or deletes the matching cache entry.
 * Type and data rows are linked both by the type code string and by dict_type_id, and some methods
 * query by one while others use the other.
 */
package com.payment.platform.module.system.dict.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.module.system.dict.dto.DictDataVO;
import com.payment.platform.module.system.dict.dto.DictTypeCreateDTO;
import com.payment.platform.module.system.dict.dto.DictTypeQueryDTO;
import com.payment.platform.module.system.dict.dto.DictTypeUpdateDTO;
import com.payment.platform.module.system.dict.dto.DictTypeVO;
import com.payment.platform.module.system.dict.entity.DictDataEntity;
import com.payment.platform.module.system.dict.entity.DictTypeEntity;
import com.payment.platform.module.system.dict.mapper.DictDataMapper;
import com.payment.platform.module.system.dict.mapper.DictTypeMapper;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DictService {

    private final DictTypeMapper dictTypeMapper;
    private final DictDataMapper dictDataMapper;
    /**
     * getDataByType accepts cached list elements either as DictDataVO instances or as maps when
     * reading values back from this template.
     */
    private final RedisTemplate<String, Object> redisTemplate;

    public DictService(DictTypeMapper dictTypeMapper,
                       DictDataMapper dictDataMapper,
                       RedisTemplate<String, Object> redisTemplate) {
        this.dictTypeMapper = dictTypeMapper;
        this.dictDataMapper = dictDataMapper;
        this.redisTemplate = redisTemplate;
    }

    // ============================ 字典类型 ============================

    public DictTypeVO getTypeDetail(Long id) {
        // requireType throws a 404 BusinessException for an unknown id, so this never returns
        // null.
        return BeanUtil.copyProperties(requireType(id), DictTypeVO.class);
    }

    public List<DictTypeVO> getTypeList(DictTypeQueryDTO query) {
        // A null query yields a wrapper with no conditions, so every type row is returned.
        List<DictTypeEntity> list = dictTypeMapper.selectList(buildTypeQuery(query));
        return list.stream().map(e -> BeanUtil.copyProperties(e, DictTypeVO.class)).collect(Collectors.toList());
    }

    public PageResult<DictTypeVO> getTypePage(int pageNo, int pageSize, DictTypeQueryDTO query) {
        Page<DictTypeEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<DictTypeEntity> wrapper = buildTypeQuery(query);
        // Sorting by id gives each page a fixed row order, so consecutive pages neither overlap
        // nor skip rows.
        wrapper.orderByAsc(DictTypeEntity::getId);
        Page<DictTypeEntity> result = dictTypeMapper.selectPage(page, wrapper);
        List<DictTypeVO> list = result.getRecords().stream()
                .map(e -> BeanUtil.copyProperties(e, DictTypeVO.class))
                .collect(Collectors.toList());
        // The requested pageNo and pageSize are echoed back, and the total comes from the paging
        // count rather than from the records on this page.
        return PageResult.of(pageNo, pageSize, result.getTotal(), list);
    }

    @Transactional
    public DictTypeVO createType(DictTypeCreateDTO dto) {
        // 名称与类型编码均不可重复
        if (dictTypeMapper.exists(new LambdaQueryWrapper<DictTypeEntity>()
                .eq(DictTypeEntity::getDictName, dto.getDictName()).or()
                .eq(DictTypeEntity::getDictType, dto.getDictType()))) {
            // Because the two conditions are joined with or, a clash on either the name or the
            // type code alone rejects the new type.
            throw new BusinessException(400, "创建失败，该数据字典类型已存在");
        }
        DictTypeEntity e = BeanUtil.copyProperties(dto, DictTypeEntity.class);
        dictTypeMapper.insert(e);
        // The key is seeded with an empty list, but getDataByType treats an empty cached list as a
        // miss, so the first read still goes to the database.
        redisTemplate.opsForValue().set(RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + dto.getDictType(), List.of());
        // Re-reads by the id that insert filled into the entity, so the caller gets the row as
        // stored rather than the DTO's copy.
        return BeanUtil.copyProperties(dictTypeMapper.selectById(e.getId()), DictTypeVO.class);
    }

    @Transactional
    public DictTypeVO updateType(DictTypeUpdateDTO dto) {
        DictTypeEntity exist = requireType(dto.getId());
        // The name must match exactly; a DTO with a null name fails this check as well, since
        // equals(null) is false.
        if (!exist.getDictName().equals(dto.getDictName())) {
            throw new BusinessException(400, "更新失败，数据字典类型名称不可以修改");
        }
        String oldDictType = exist.getDictType();
        // The uniqueness check runs only when the code really changes, so resubmitting the current
        // code cannot collide with the row itself.
        if (dto.getDictType() != null && !dto.getDictType().equals(oldDictType) && dictTypeMapper.exists(
                new LambdaQueryWrapper<DictTypeEntity>().eq(DictTypeEntity::getDictType, dto.getDictType()))) {
            throw new BusinessException(400, "更新失败，该数据字典类型已存在");
        }

        // A changed type code or status is pushed down to every data row of the old type code; a
        // changed status overrides any per-row status.
        boolean statusChanged = dto.getStatus() != null && !dto.getStatus().equals(exist.getStatus());
        if ((dto.getDictType() != null && !dto.getDictType().equals(oldDictType)) || statusChanged) {
            // Absent fields in the DTO fall back to the stored values, so a status-only change
            // keeps the code and vice versa.
            String newType = dto.getDictType() != null ? dto.getDictType() : exist.getDictType();
            String newStatus = dto.getStatus() != null ? dto.getStatus() : exist.getStatus();
            // Rows are found by the old code string, and this happens before the type row itself
            // is rewritten.
            List<DictDataEntity> dataList = dictDataMapper.selectList(new LambdaQueryWrapper<DictDataEntity>()
                    .eq(DictDataEntity::getDictType, oldDictType));
            for (DictDataEntity item : dataList) {
                item.setDictType(newType);
                // A code change alone keeps each row's own status; only a status change overwrites
                // it, e.g. a type going from status A to B sets every row under it to B.
                if (statusChanged) item.setStatus(newStatus);
                dictDataMapper.updateById(item);
            }
        }
        // The id is excluded from the copy so the id loaded by requireType stays on the entity
        // that updateById targets.
        BeanUtil.copyProperties(dto, exist, "id");
        dictTypeMapper.updateById(exist);
        // The old key is deleted only on a code change; a Redis failure is swallowed so it cannot
        // abort the database update.
        if (dto.getDictType() != null && !dto.getDictType().equals(oldDictType)) {
            try {
                redisTemplate.delete(RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + oldDictType);
            } catch (Exception ignored) {}
        }
        // Rebuilds the cache under the new code when one was given, otherwise under the unchanged
        // old code.
        refreshRedisCache(dto.getDictType() != null ? dto.getDictType() : oldDictType);
        return BeanUtil.copyProperties(dictTypeMapper.selectById(dto.getId()), DictTypeVO.class);
    }

    @Transactional
    public void deleteTypes(List<Long> ids) {
        // An empty id list is rejected before any lookup or deletion.
        if (ids.isEmpty())
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        for (Long id : ids) {
            DictTypeEntity e = requireType(id);
            // Data rows are counted by dict_type_id here, and any id that still owns rows aborts
            // the whole batch before deleteBatchIds runs.
            Long count = dictDataMapper.selectCount(new LambdaQueryWrapper<DictDataEntity>()
                    .eq(DictDataEntity::getDictTypeId, id));
            if (count > 0)
                throw new BusinessException(400, "删除失败，该数据字典类型下存在字典数据");
            // The cache key is removed per type inside the loop, ahead of the batch delete of the
            // type rows.
            redisTemplate.delete(RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + e.getDictType());
        }
        // Reached only after every id has been found and has passed the no-data check.
        dictTypeMapper.deleteBatchIds(ids);
    }

    /**
     * Changes only the type rows' status; the data rows are left alone, and each affected type's
     * cache entry is rebuilt afterwards.
     */
    public void batchSetTypeStatus(List<Long> ids, String status) {
        Set<String> affectedTypes = new HashSet<>();
        for (Long id : ids) {
            DictTypeEntity e = new DictTypeEntity();
            e.setId(id);
            e.setStatus(status);
            // The entity carries only id and status, so with MyBatis-Plus's default null-skipping
            // update only the status column is written.
            dictTypeMapper.updateById(e);
            // Re-reads the row to learn its type code; ids with no row are skipped silently and
            // refresh nothing.
            DictTypeEntity stored = dictTypeMapper.selectById(id);
            if (stored != null)
                affectedTypes.add(stored.getDictType());
        }
        // The set removes duplicates, so each type code is refreshed once even when several ids
        // share it.
        affectedTypes.forEach(this::refreshRedisCache);
    }

    // ============================ 字典数据 ============================

    /**
     * 根据字典类型取字典数据 — Cache-Aside 模式。
     * 缓存命中（非空列表）直接返回；未命中查数据库并写回缓存。
     */
    @SuppressWarnings("unchecked")
    public List<DictDataVO> getDataByType(String dictType) {
        try {
            Object cached = redisTemplate.opsForValue().get(RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + dictType);
            // Only a non-empty list counts as a hit; a missing key, a non-list value or an empty
            // list all fall through to the database.
            if (cached instanceof List<?> list && !list.isEmpty()) {
                return list.stream()
                        .filter(Objects::nonNull)
                        .map(item -> {
                            // Elements may come back as DictDataVO objects or as maps of their
                            // fields, so both shapes are accepted.
                            if (item instanceof DictDataVO vo) {
                                return vo;
                            }
                            if (item instanceof Map) {
                                return BeanUtil.toBean((Map<?, ?>) item, DictDataVO.class);
                            }
                            // Elements of any other type become null and are removed by the
                            // following filter rather than failing the call.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        } catch (Exception ignored) {
            // Redis 异常时继续走数据库查询
        }

        // An unknown type code returns an empty list at once, and nothing is written to the cache
        // for it.
        DictTypeEntity type = dictTypeMapper.selectOne(
                new LambdaQueryWrapper<DictTypeEntity>().eq(DictTypeEntity::getDictType, dictType));
        if (type == null)
            return List.of();

        // The data rows are looked up by the type's id, not by the code string, and ordered by
        // dict_sort ascending.
        List<DictDataVO> result = dictDataMapper.selectList(
                        new LambdaQueryWrapper<DictDataEntity>()
                                .eq(DictDataEntity::getDictTypeId, type.getId())
                                .orderByAsc(DictDataEntity::getDictSort))
                .stream().map(e -> BeanUtil.copyProperties(e, DictDataVO.class))
                .collect(Collectors.toList());

        try {
            // Even an empty result is written back, and the next read treats it as a miss again.
            redisTemplate.opsForValue().set(RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + dictType, result);
        } catch (Exception ignored) {
            // 写缓存失败不影响查询结果返回
        }
        return result;
    }

    public DictDataVO getDataDetail(Long id) {
        return BeanUtil.copyProperties(requireData(id), DictDataVO.class);
    }

    public PageResult<DictDataVO> getDataPage(int pageNo, int pageSize, String dictType, String label,
                                               String status, String dictTypeId, String createdTime) {
        // The data query already ends with ordering by dict_sort, so the pages follow that order.
        LambdaQueryWrapper<DictDataEntity> w = buildDataQuery(dictType, label, status, dictTypeId, createdTime);
        Page<DictDataEntity> page = new Page<>(pageNo, pageSize);
        Page<DictDataEntity> result = dictDataMapper.selectPage(page, w);
        List<DictDataVO> list = result.getRecords().stream()
                .map(e -> BeanUtil.copyProperties(e, DictDataVO.class))
                .collect(Collectors.toList());
        return PageResult.of(pageNo, pageSize, result.getTotal(), list);
    }

    /** 导出字典类型（筛选键 dict_name、dict_type、status） */
    public byte[] exportTypes(Map<String, Object> params) {
        // A null params map is replaced by an empty map, which leaves every filter unset and
        // exports all types.
        Map<String, Object> p = params != null ? params : Map.of();
        DictTypeQueryDTO query = new DictTypeQueryDTO();
        // Each filter value is cast to String, so a non-string value under these keys throws
        // ClassCastException.
        query.setDictName((String) p.get("dict_name"));
        query.setDictType((String) p.get("dict_type"));
        query.setStatus((String) p.get("status"));
        // The mapping lists field name and column header in alternating pairs, which also fixes
        // the column order.
        return ExcelUtil.exportToExcel(toExcelRows(getTypeList(query)), ExcelUtil.buildMapping(
                "id", "ID", "dictName", "字典名称", "dictType", "字典类型", "status", "状态",
                "description", "描述", "createdTime", "创建时间", "updatedTime", "更新时间"));
    }

    /** 导出字典数据（筛选键同数据列表：dict_type、dict_label、status、dict_type_id、created_time） */
    public byte[] exportData(Map<String, Object> params) {
        Map<String, Object> p = params != null ? params : Map.of();
        // dict_type_id may arrive as a number or a string because it is converted with toString;
        // the other keys must already be strings.
        List<DictDataVO> list = dictDataMapper.selectList(buildDataQuery((String) p.get("dict_type"),
                        (String) p.get("dict_label"), (String) p.get("status"),
                        p.get("dict_type_id") != null ? p.get("dict_type_id").toString() : null,
                        (String) p.get("created_time")))
                .stream().map(e -> BeanUtil.copyProperties(e, DictDataVO.class)).collect(Collectors.toList());
        return ExcelUtil.exportToExcel(toExcelRows(list), ExcelUtil.buildMapping(
                "id", "ID", "dictSort", "字典排序", "dictLabel", "字典标签", "dictValue", "字典键值",
                "dictType", "字典类型", "cssClass", "样式属性", "listClass", "表格回显样式",
                "isDefault", "是否默认", "status", "状态", "description", "描述",
                "createdTime", "创建时间", "updatedTime", "更新时间"));
    }

    /** 视图对象转 Excel 行；时间转为文本（EasyExcel 无 OffsetDateTime 转换器） */
    private List<Map<String, Object>> toExcelRows(List<?> vos) {
        return vos.stream().map(vo -> {
            Map<String, Object> row = BeanUtil.beanToMap(vo);
            // Each OffsetDateTime value becomes its toString text, while every other value is
            // passed through unchanged.
            row.replaceAll((k, v) -> v instanceof OffsetDateTime ? v.toString() : v);
            return row;
        }).collect(Collectors.toList());
    }

    private LambdaQueryWrapper<DictDataEntity> buildDataQuery(String dictType, String label, String status,
                                                              String dictTypeId, String createdTime) {
        LambdaQueryWrapper<DictDataEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(dictType)) {
            w.eq(DictDataEntity::getDictType, dictType);
        }
        if (StrUtil.isNotBlank(label)) {
            // The label filter is a like match, while dict type and status use exact equality.
            w.like(DictDataEntity::getDictLabel, label);
        }
        if (StrUtil.isNotBlank(status)) {
            w.eq(DictDataEntity::getStatus, status);
        }
        if (StrUtil.isNotBlank(dictTypeId)) {
            try {
                // A non-numeric id drops this filter instead of failing, so the query runs as
                // though no id was given.
                w.eq(DictDataEntity::getDictTypeId, Long.parseLong(dictTypeId));
            } catch (NumberFormatException ignored) {
                // dict_type_id 无效，忽略
            }
        }
        // created_time must be exactly "start,end"; a value without a comma or with two commas
        // (three parts) sets no time filter, while an unparsable date makes DateUtil.parse throw.
        if (StrUtil.isNotBlank(createdTime) && createdTime.contains(",")) {
            String[] times = createdTime.split(",");
            if (times.length == 2) {
                w.between(DictDataEntity::getCreatedTime,
                        DateUtil.parse(times[0].trim()).toJdkDate(), DateUtil.parse(times[1].trim()).toJdkDate());
            }
        }
        // Ordering is appended last, after all filters, so every caller of this wrapper gets rows
        // by ascending dict_sort.
        w.orderByAsc(DictDataEntity::getDictSort);
        return w;
    }

    @Transactional
    public DictDataVO createData(Map<String, Object> data) {
        // Fields are read by snake_case keys and cast straight to String, so a non-string value
        // fails here.
        String dictType = (String) data.get("dict_type");
        String label = (String) data.get("dict_label");
        String value = (String) data.get("dict_value");
        // Labels must be unique within one type code; values get the same check below, and both
        // run before the type lookup.
        if (dictDataMapper.exists(new LambdaQueryWrapper<DictDataEntity>()
                .eq(DictDataEntity::getDictType, dictType)
                .eq(DictDataEntity::getDictLabel, label))) {
            throw new BusinessException(400, "创建失败，该字典类型下的字典标签\"" + label + "\"已存在");
        }
        if (dictDataMapper.exists(new LambdaQueryWrapper<DictDataEntity>()
                .eq(DictDataEntity::getDictType, dictType)
                .eq(DictDataEntity::getDictValue, value))) {
            throw new BusinessException(400, "创建失败，该字典类型下的字典键值\"" + value + "\"已存在");
        }
        DictTypeEntity type = dictTypeMapper.selectOne(
                new LambdaQueryWrapper<DictTypeEntity>().eq(DictTypeEntity::getDictType, dictType));
        // A type code with no type row is rejected even after the duplicate checks have passed.
        if (type == null)
            throw new BusinessException(400, "字典类型不存在");
        DictDataEntity e = toDataEntity(data);
        // The id of the looked-up type replaces any dict_type_id the caller put in the map.
        e.setDictTypeId(type.getId());
        dictDataMapper.insert(e);
        // Rebuilds the cache by code string so the new row shows up on the next getDataByType
        // call.
        refreshRedisCache(dictType);
        return BeanUtil.copyProperties(dictDataMapper.selectById(e.getId()), DictDataVO.class);
    }

    @Transactional
    public DictDataVO updateData(Long id, Map<String, Object> data) {
        DictDataEntity exist = requireData(id);
        // getOrDefault keeps the stored value for absent keys, so a partial map leaves unspecified
        // fields unchanged.
        String newType = (String) data.getOrDefault("dict_type", exist.getDictType());
        String newLabel = (String) data.getOrDefault("dict_label", exist.getDictLabel());
        String newValue = (String) data.getOrDefault("dict_value", exist.getDictValue());
        // Duplicates are checked in the target type when the label, value or type changes.
        if ((!exist.getDictLabel().equals(newLabel) || !exist.getDictType().equals(newType))
                && dictDataMapper.exists(new LambdaQueryWrapper<DictDataEntity>()
                        .eq(DictDataEntity::getDictType, newType)
                        .eq(DictDataEntity::getDictLabel, newLabel))) {
            throw new BusinessException(400, "更新失败，该字典类型下的字典标签\"" + newLabel + "\"已存在");
        }
        // E.g. moving a row to another type with its value unchanged still checks that value
        // against rows already in the target type.
        if ((!exist.getDictValue().equals(newValue) || !exist.getDictType().equals(newType))
                && dictDataMapper.exists(new LambdaQueryWrapper<DictDataEntity>()
                        .eq(DictDataEntity::getDictType, newType)
                        .eq(DictDataEntity::getDictValue, newValue))) {
            throw new BusinessException(400, "更新失败，该字典类型下的字典键值\"" + newValue + "\"已存在");
        }
        if (!exist.getDictType().equals(newType)) {
            // 回填新 dict_type_id
            DictTypeEntity newTypeEntity = dictTypeMapper.selectOne(
                    new LambdaQueryWrapper<DictTypeEntity>().eq(DictTypeEntity::getDictType, newType));
            if (newTypeEntity == null)
                throw new BusinessException(400, "字典类型不存在");
            // The new type's id is written into the caller's own map, so the caller's map is
            // modified by this call.
            data.put("dict_type_id", newTypeEntity.getId());
        }
        // toDataEntity sets only the keys present in the map, so absent fields stay null and the
        // default null-skipping update leaves their columns unchanged.
        DictDataEntity update = toDataEntity(data);
        update.setId(id);
        dictDataMapper.updateById(update);
        // After a move both the old and the new type's entries are rebuilt, so the row leaves one
        // cached list and joins the other.
        if (!exist.getDictType().equals(newType)) {
            refreshRedisCache(exist.getDictType());
        }
        refreshRedisCache(newType);
        return BeanUtil.copyProperties(dictDataMapper.selectById(id), DictDataVO.class);
    }

    @Transactional
    public void deleteData(List<Long> ids) {
        if (ids.isEmpty())
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        Set<String> types = new HashSet<>();
        for (Long id : ids) {
            DictDataEntity e = requireData(id);
            // A null is_default counts as not default; one default row anywhere in the list aborts
            // the whole batch before anything is deleted.
            if (e.getIsDefault() != null && e.getIsDefault()) {
                throw new BusinessException(400, "删除失败，ID为" + id + "的系统默认字典数据不允许删除");
            }
            types.add(e.getDictType());
        }
        dictDataMapper.deleteBatchIds(ids);
        // Type codes were collected before deletion, since the rows can no longer be read once
        // they are gone.
        types.forEach(this::refreshRedisCache);
    }

    /**
     * Works like batchSetTypeStatus but on data rows, rebuilding the cache of each type that owns
     * an updated row.
     */
    public void batchSetDataStatus(List<Long> ids, String status) {
        Set<String> affectedTypes = new HashSet<>();
        for (Long id : ids) {
            DictDataEntity e = new DictDataEntity();
            e.setId(id);
            e.setStatus(status);
            dictDataMapper.updateById(e);
            DictDataEntity stored = dictDataMapper.selectById(id);
            if (stored != null)
                affectedTypes.add(stored.getDictType());
        }
        affectedTypes.forEach(this::refreshRedisCache);
    }

    // ============================ 私有方法 ============================

    private DictTypeEntity requireType(Long id) {
        // Turns a missing row into a 404 BusinessException so callers can use the result without a
        // null check.
        DictTypeEntity e = dictTypeMapper.selectById(id);
        if (e == null)
            throw new BusinessException(404, "字典类型不存在");
        return e;
    }

    private DictDataEntity requireData(Long id) {
        DictDataEntity e = dictDataMapper.selectById(id);
        if (e == null)
            throw new BusinessException(404, "字典数据不存在");
        return e;
    }

    /**
     * The name is matched with like and the code and status by equality; blank fields add no
     * condition.
     */
    private LambdaQueryWrapper<DictTypeEntity> buildTypeQuery(DictTypeQueryDTO q) {
        LambdaQueryWrapper<DictTypeEntity> w = new LambdaQueryWrapper<>();
        if (q == null)
            return w;
        if (StrUtil.isNotBlank(q.getDictName()))
            w.like(DictTypeEntity::getDictName, q.getDictName());
        if (StrUtil.isNotBlank(q.getDictType()))
            w.eq(DictTypeEntity::getDictType, q.getDictType());
        if (StrUtil.isNotBlank(q.getStatus()))
            w.eq(DictTypeEntity::getStatus, q.getStatus());
        return w;
    }

    /**
     * Rows are selected by code string ordered by dict_sort, and an empty list is stored too; any
     * database or Redis error is swallowed so the calling write still succeeds.
     */
    private void refreshRedisCache(String dictType) {
        try {
            List<DictDataEntity> list = dictDataMapper.selectList(
                    new LambdaQueryWrapper<DictDataEntity>()
                            .eq(DictDataEntity::getDictType, dictType)
                            .orderByAsc(DictDataEntity::getDictSort));
            redisTemplate.opsForValue().set(
                    RedisInitKeyConfig.SYSTEM_DICT.getKey() + ":" + dictType,
                    list.stream().map(e -> BeanUtil.copyProperties(e, DictDataVO.class)).collect(Collectors.toList()));
        } catch (Exception ignored) {
            // 缓存刷新失败不影响主流程
        }
    }

    /**
     * Only keys present in the map are copied; the casts are strict, so dict_sort must be an
     * Integer and is_default a Boolean, or ClassCastException is thrown.
     */
    private DictDataEntity toDataEntity(Map<String, Object> data) {
        DictDataEntity e = new DictDataEntity();
        if (data.containsKey("dict_sort"))
            e.setDictSort((Integer) data.get("dict_sort"));
        if (data.containsKey("dict_label"))
            e.setDictLabel((String) data.get("dict_label"));
        if (data.containsKey("dict_value"))
            e.setDictValue((String) data.get("dict_value"));
        if (data.containsKey("dict_type"))
            e.setDictType((String) data.get("dict_type"));
        if (data.containsKey("dict_type_id"))
            e.setDictTypeId(toLong(data.get("dict_type_id")));
        if (data.containsKey("css_class"))
            e.setCssClass((String) data.get("css_class"));
        if (data.containsKey("list_class"))
            e.setListClass((String) data.get("list_class"));
        if (data.containsKey("is_default"))
            e.setIsDefault((Boolean) data.get("is_default"));
        if (data.containsKey("status"))
            e.setStatus((String) data.get("status"));
        if (data.containsKey("description"))
            e.setDescription((String) data.get("description"));
        return e;
    }

    /**
     * A Number is narrowed with longValue and anything else parsed from its text: 7 gives 7L, "12"
     * gives 12L, and "abc" or null gives null.
     */
    private Long toLong(Object val) {
        if (val == null)
            return null;
        if (val instanceof Number n)
            return n.longValue();
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException ignored) {
            // 非数字类型，返回 null
        }
        return null;
    }
}
