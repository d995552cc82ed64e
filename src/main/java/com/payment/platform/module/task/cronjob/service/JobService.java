/*
 * Reads and deletes job records through JobMapper: a lookup by id that turns a missing row into a
 * 404, a filtered page ordered newest first, and batch deletion by ids. Each row becomes a JobVO
 * by copying properties with matching names.
 */
package com.payment.platform.module.task.cronjob.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.task.cronjob.dto.JobVO;
import com.payment.platform.module.task.cronjob.entity.JobEntity;
import com.payment.platform.module.task.cronjob.mapper.JobMapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 定时任务Job Service
 */
@Service
@RequiredArgsConstructor
public class JobService {

    private final JobMapper jobMapper;

    /** 根据id获取任务详情 */
    public JobVO getDetail(Long id) {
        JobEntity e = jobMapper.selectById(id);
        // A missing id raises BusinessException 404, so callers never get null back.
        if (e == null) throw new BusinessException(404, "任务不存在");
        return toVO(e);
    }

    /** 分页获取任务列表 */
    public PageResult<JobVO> getPage(int pageNo, int pageSize, String jobId, String jobName, String status,
                                     String triggerType) {
        LambdaQueryWrapper<JobEntity> w = new LambdaQueryWrapper<>();
        // Blank or null filters leave the query unfiltered on that column; job_name matches a part.
        w.eq(StrUtil.isNotBlank(jobId), JobEntity::getJobId, jobId)
            .like(StrUtil.isNotBlank(jobName), JobEntity::getJobName, jobName)
            .eq(StrUtil.isNotBlank(status), JobEntity::getStatus, status)
            .eq(StrUtil.isNotBlank(triggerType), JobEntity::getTriggerType, triggerType);
        // Newest rows come first by the created time from BaseEntity, giving the pages a defined
        // order.
        w.orderByDesc(BaseEntity::getCreatedTime);
        // Page numbers start at 1: pageNo 2 with pageSize 10 asks for rows 11 to 20.
        Page<JobEntity> page = new Page<>(pageNo, pageSize);
        Page<JobEntity> result = jobMapper.selectPage(page, w);

        // total counts every matching row, not just this page, and the requested pageNo and
        // pageSize are echoed back.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
            result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    /** 删除执行记录 */
    public void delete(List<Long> ids) {
        // A null or empty list is refused with 400 before any database call.
        if (ids == null || ids.isEmpty()) throw new BusinessException(400, "删除失败，删除对象不能为空");
        jobMapper.deleteBatchIds(ids);
    }

    private JobVO toVO(JobEntity e) {
        return BeanUtil.copyProperties(e, JobVO.class);
    }
}
