/*
 * Implements notice reads, writes and Excel export on top of NoticeMapper, converting entities to
 * NoticeVO by Hutool bean copying. Filtered reads share buildQuery, which turns the non-blank
 * fields of a query DTO into conditions. Writes are transactional and validate first, using
 * requireNotice for existence (404) and a title lookup for uniqueness (400), before touching rows.
 * Create and update re-read the row after writing, so the returned view matches what was stored.
 */
package com.payment.platform.module.system.notice.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.base.UserBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.module.system.notice.dto.NoticeCreateDTO;
import com.payment.platform.module.system.notice.dto.NoticeQueryDTO;
import com.payment.platform.module.system.notice.dto.NoticeUpdateDTO;
import com.payment.platform.module.system.notice.dto.NoticeVO;
import com.payment.platform.module.system.notice.entity.NoticeEntity;
import com.payment.platform.module.system.notice.mapper.NoticeMapper;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NoticeService {
    private final NoticeMapper noticeMapper;

    public NoticeVO getNoticeDetail(Long id) {
        return BeanUtil.copyProperties(requireNotice(id), NoticeVO.class);
    }

    /**
     * Unpaged form of the status "0" filter used by getNoticeAvailablePage.
     */
    public List<NoticeVO> getNoticeListAvailable() {
        return noticeMapper.selectList(new LambdaQueryWrapper<NoticeEntity>().eq(NoticeEntity::getStatus, "0"))
                .stream().map(e -> BeanUtil.copyProperties(e, NoticeVO.class)).collect(Collectors.toList());
    }

    public List<NoticeVO> getNoticeList(NoticeQueryDTO dto) {
        return noticeMapper.selectList(buildQuery(dto))
                .stream().map(e -> BeanUtil.copyProperties(e, NoticeVO.class)).collect(Collectors.toList());
    }

    /**
     * Example: pageNo 2, pageSize 10 asks MyBatis-Plus for rows 11 to 20, newest updatedTime
     * first; the requested numbers are echoed back with the total.
     */
    public PageResult<NoticeVO> getNoticePage(int pageNo, int pageSize, NoticeQueryDTO dto) {
        Page<NoticeEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<NoticeEntity> w = buildQuery(dto);
        w.orderByDesc(BaseEntity::getUpdatedTime);
        Page<NoticeEntity> result = noticeMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, NoticeVO.class)).collect(Collectors.toList()));
    }

    /**
     * Always the first page of ten, by ascending id, restricted to status "0", the value
     * createNotice assigns when none is given.
     */
    public PageResult<NoticeVO> getNoticeAvailablePage() {
        Page<NoticeEntity> page = new Page<>(1, 10);
        LambdaQueryWrapper<NoticeEntity> w = new LambdaQueryWrapper<>();
        w.eq(BaseEntity::getStatus, "0").orderByAsc(BaseEntity::getId);
        Page<NoticeEntity> result = noticeMapper.selectPage(page, w);
        return PageResult.of(1, 10, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, NoticeVO.class)).collect(Collectors.toList()));
    }

    @Transactional
    public NoticeVO createNotice(NoticeCreateDTO dto) {
        // Titles must be unique: an exact match on any existing notice aborts with 400 before
        // anything is inserted.
        if (noticeMapper.exists(new LambdaQueryWrapper<NoticeEntity>().eq(NoticeEntity::getNoticeTitle, dto.getNoticeTitle())))
            throw new BusinessException(400, "创建失败，该公告通知已存在");
        NoticeEntity e = BeanUtil.copyProperties(dto, NoticeEntity.class);
        // A blank or absent status defaults to "0".
        if (StrUtil.isBlank(e.getStatus())) e.setStatus("0");
        noticeMapper.insert(e);
        // insert sets the generated id on e, and selecting by it returns the stored row rather
        // than the DTO's copy.
        return BeanUtil.copyProperties(noticeMapper.selectById(e.getId()), NoticeVO.class);
    }

    @Transactional
    public NoticeVO updateNotice(Long id, NoticeUpdateDTO dto) {
        NoticeEntity exist = requireNotice(id);
        // The uniqueness check runs only when a non-blank title differs from the current one; for
        // example, renaming "A" to "A" skips it, where the lookup would otherwise find this notice
        // itself and fail.
        if (StrUtil.isNotBlank(dto.getNoticeTitle()) && !exist.getNoticeTitle().equals(dto.getNoticeTitle())
                && noticeMapper.exists(new LambdaQueryWrapper<NoticeEntity>().eq(NoticeEntity::getNoticeTitle, dto.getNoticeTitle())))
            throw new BusinessException(400, "更新失败，公告通知标题重复");
        // Copies DTO properties onto the loaded entity but keeps its id, so the update targets the
        // row that was checked.
        BeanUtil.copyProperties(dto, exist, "id");
        noticeMapper.updateById(exist);
        return BeanUtil.copyProperties(noticeMapper.selectById(id), NoticeVO.class);
    }

    @Transactional
    public void deleteNotices(List<Long> ids) {
        if (ids.isEmpty()) throw new BusinessException(400, "删除失败，删除对象不能为空");
        // Every id is checked before the batch delete, so one unknown id raises 404 and nothing is
        // deleted.
        for (Long id : ids) requireNotice(id);
        noticeMapper.deleteBatchIds(ids);
    }

    @Transactional
    public void batchSetStatus(List<Long> ids, String status) {
        for (Long id : ids) {
            NoticeEntity e = new NoticeEntity();
            e.setId(id);
            e.setStatus(status);
            noticeMapper.updateById(e);
        }
    }

    /**
     * beanToMap keys each row by NoticeVO property name, the same names given as keys in the
     * header mapping below.
     */
    public byte[] exportNotice(List<NoticeVO> list) {
        List<Map<String, Object>> data = list.stream()
                .map(vo -> BeanUtil.beanToMap(vo))
                .collect(Collectors.toList());
        // EasyExcel 无 OffsetDateTime 转换器：时间以文本写出
        data.forEach(m -> m.replaceAll((k, v) -> v instanceof OffsetDateTime ? v.toString() : v));
        Map<String, String> mapping = ExcelUtil.buildMapping(
                "id", "ID", "noticeTitle", "公告标题", "noticeType", "公告类型",
                "noticeContent", "公告内容", "status", "状态", "description", "描述",
                "createdTime", "创建时间", "updatedTime", "更新时间",
                "createdId", "创建者ID", "updatedId", "更新者ID"
        );
        return ExcelUtil.exportToExcel(data, mapping);
    }

    /**
     * Shared by detail, update and delete; it returns the entity or throws 404, so callers never
     * receive null.
     */
    private NoticeEntity requireNotice(Long id) {
        NoticeEntity e = noticeMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "公告通知不存在");
        return e;
    }

    /**
     * A null DTO yields an empty wrapper, which matches every row; title and description filter by
     * substring, the other fields by equality, and blank strings or null ids add no condition.
     */
    private LambdaQueryWrapper<NoticeEntity> buildQuery(NoticeQueryDTO q) {
        LambdaQueryWrapper<NoticeEntity> w = new LambdaQueryWrapper<>();
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getNoticeTitle())) w.like(NoticeEntity::getNoticeTitle, q.getNoticeTitle());
        if (StrUtil.isNotBlank(q.getNoticeType())) w.eq(NoticeEntity::getNoticeType, q.getNoticeType());
        if (StrUtil.isNotBlank(q.getDescription())) w.like(BaseEntity::getDescription, q.getDescription());
        if (StrUtil.isNotBlank(q.getStatus())) w.eq(BaseEntity::getStatus, q.getStatus());
        if (q.getCreatedId() != null) w.eq(UserBaseEntity::getCreatedId, q.getCreatedId());
        if (q.getUpdatedId() != null) w.eq(UserBaseEntity::getUpdatedId, q.getUpdatedId());
        return w;
    }

    public NoticeService(final NoticeMapper noticeMapper) {
        this.noticeMapper = noticeMapper;
    }
}
