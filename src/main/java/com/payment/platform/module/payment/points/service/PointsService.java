/*
 * Manages points accounts and their change-log records on top of two MyBatis-Plus mappers, copying
 * entities to view objects with BeanUtil on the way out. Reads share the filter builders, so list
 * and page results match the same conditions. Each balance change checks the amount and the frozen
 * status, calls the mapper's atomic add or deduct, rereads the row for the new balance, and then
 * inserts a record holding that balance. Writes are marked @Transactional, so the balance change
 * and its record belong to one transaction.
 */
package com.payment.platform.module.payment.points.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.payment.points.dto.PointsCreateDTO;
import com.payment.platform.module.payment.points.dto.PointsQueryDTO;
import com.payment.platform.module.payment.points.dto.PointsRecordQueryDTO;
import com.payment.platform.module.payment.points.dto.PointsRecordVO;
import com.payment.platform.module.payment.points.dto.PointsUpdateDTO;
import com.payment.platform.module.payment.points.dto.PointsVO;
import com.payment.platform.module.payment.points.entity.PointsEntity;
import com.payment.platform.module.payment.points.entity.PointsRecordEntity;
import com.payment.platform.module.payment.points.enums.PointsEnums;
import com.payment.platform.module.payment.points.mapper.PointsMapper;
import com.payment.platform.module.payment.points.mapper.PointsRecordMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PointsService {

    /**
     * Holds account rows; balance changes go only through addPointsAtomic and deductPointsAtomic,
     * never through a whole-row write of points.
     */
    private final PointsMapper pointsMapper;
    /**
     * Is only inserted into and queried here; no method updates or deletes change records.
     */
    private final PointsRecordMapper pointsRecordMapper;

    /**
     * Finds the single account for a tenant by tenant id; when none exists it throws 404 instead
     * of returning null.
     */
    public PointsVO getByTenantId(Long tenantId) {
        PointsEntity e = pointsMapper.selectOne(new LambdaQueryWrapper<PointsEntity>()
                .eq(PaymentTenantBaseEntity::getTenantId, tenantId));
        if (e == null) throw new BusinessException(404, "积分账户不存在");
        return BeanUtil.copyProperties(e, PointsVO.class);
    }

    public PointsVO getById(Long id) {
        return BeanUtil.copyProperties(requirePoints(id), PointsVO.class);
    }

    public List<PointsVO> getList(PointsQueryDTO query) {
        return pointsMapper.selectList(buildPointsQuery(query)).stream()
                .map(e -> BeanUtil.copyProperties(e, PointsVO.class)).collect(Collectors.toList());
    }

    /**
     * Descending updated time puts the most recently changed accounts first; the total comes from
     * the page query, not from the size of the list.
     */
    public PageResult<PointsVO> getPage(int pageNo, int pageSize, PointsQueryDTO query) {
        Page<PointsEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<PointsEntity> w = buildPointsQuery(query);
        w.orderByDesc(PointsEntity::getUpdatedTime);
        Page<PointsEntity> result = pointsMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, PointsVO.class)).collect(Collectors.toList()));
    }

    @Transactional
    public PointsVO create(PointsCreateDTO dto) {
        // Copies the DTO, then fills gaps: with no points the account starts at zero, and with no
        // status it starts ACTIVE.
        PointsEntity e = BeanUtil.copyProperties(dto, PointsEntity.class);
        if (e.getPoints() == null) {
            e.setPoints(BigDecimal.ZERO);
        }
        if (e.getStatus() == null) {
            e.setStatus(PointsEnums.PointsStatus.ACTIVE.getValue());
        }
        pointsMapper.insert(e);
        // Rereads after the insert so the caller sees the row as stored, including its generated
        // id.
        return BeanUtil.copyProperties(pointsMapper.selectById(e.getId()), PointsVO.class);
    }

    @Transactional
    public PointsVO update(Long id, PointsUpdateDTO dto) {
        // Fails with 404 before any field is copied, so a missing account changes nothing.
        PointsEntity exist = requirePoints(id);
        
        // Points are excluded so the balance only changes through the atomic path below.
        BeanUtil.copyProperties(dto, exist, "id", "points");
        
        // 如果有积分更新，使用原子操作增加积分
        if (dto.getPoints() != null && dto.getPoints().compareTo(BigDecimal.ZERO) > 0) {
            // Runs only for a positive amount; zero or negative points in the DTO are ignored. For
            // example, a balance of 100 and DTO points of 50 reread as 150, and the record stores
            // 50 and 150.
            int rows = pointsMapper.addPointsAtomic(id, dto.getPoints());
            if (rows == 0) {
                throw new BusinessException(500, "积分更新失败，账户可能不存在");
            }
            // 重新获取最新余额
            exist = pointsMapper.selectById(id);
            // The reread replaced the entity that had the DTO's fields, so they are copied onto it
            // again before the later updateById.
            BeanUtil.copyProperties(dto, exist, "id", "points");
            BigDecimal newBalance = exist.getPoints();
            // 创建积分记录
            createRecord(exist.getEnterpriseId(), null, dto.getPoints(), newBalance, PointsEnums.PointsChangeType.ADD.getValue(),
                    PointsEnums.BusinessType.RECHARGE.getValue(), null, "后台充值");
        }
        
        // 更新其他字段（余额置空不写回，免得覆盖并发的原子增减）
        if (dto.getStatus() != null || dto.getRule() != null || dto.getExtInfo() != null) {
            exist.setPoints(null);
            pointsMapper.updateById(exist);
        }
        
        // Reads again so the result shows the balance and fields after both writes.
        return BeanUtil.copyProperties(pointsMapper.selectById(id), PointsVO.class);
    }

    @Transactional
    public void delete(Long id) {
        // Turns a missing id into 404 rather than a silent delete of zero rows.
        requirePoints(id);
        pointsMapper.deleteById(id);
    }

    @Transactional
    public PointsVO addPoints(Long id, BigDecimal amount, String enterpriseId, String employeeId, String businessType,
            String businessId, String remark) {
        // Rejects null, zero and negative amounts with 400 before any read.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(400, "增加积分必须大于0");
        }
        // This read is used for the frozen check; its balance is not used, because the atomic add
        // works on the stored value.
        PointsEntity e = requirePoints(id);
        
        // 检查积分账户状态，如果已冻结则不能操作
        if (PointsEnums.PointsStatus.FROZEN.getValue().equals(e.getStatus())) {
            throw new BusinessException(400, "积分账户已冻结，无法操作");
        }
        
        // 使用原子操作增加积分
        int rows = pointsMapper.addPointsAtomic(id, amount);
        // A zero row count is treated as failure and throws 500, so no record is written for it.
        if (rows == 0) {
            throw new BusinessException(500, "积分增加失败，账户可能不存在");
        }
        
        // 重新获取最新余额
        e = pointsMapper.selectById(id);
        // The balance comes from the reread, so with nothing interleaved, 100 plus 20 is recorded
        // as points 20 and balance 120.
        BigDecimal newBalance = e.getPoints();
        
        // 创建积分记录
        createRecord(enterpriseId, employeeId, amount, newBalance, PointsEnums.PointsChangeType.ADD.getValue(),
                businessType, businessId, remark);
        
        // Built from the reread row, not from the entity read before the add.
        return BeanUtil.copyProperties(e, PointsVO.class);
    }

    @Transactional
    public PointsVO deductPoints(Long id, BigDecimal amount, String enterpriseId, String employeeId, String businessType,
            String businessId, String remark) {
        // Uses the same amount rule as addPoints.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(400, "扣除积分必须大于0");
        }
        PointsEntity e = requirePoints(id);
        
        // 检查积分账户状态，如果已冻结则不能操作
        if (PointsEnums.PointsStatus.FROZEN.getValue().equals(e.getStatus())) {
            throw new BusinessException(400, "积分账户已冻结，无法操作");
        }
        
        // 使用原子操作扣除积分，同时检查余额
        int rows = pointsMapper.deductPointsAtomic(id, amount);
        // Zero rows can mean a missing row or too small a balance, and the reread tells them
        // apart. An existing account with 30 points asked for 50 gets 400 积分不足.
        if (rows == 0) {
            // 扣除失败：可能是余额不足，也可能是账户不存在
            e = pointsMapper.selectById(id);
            if (e == null) {
                throw new BusinessException(404, "积分账户不存在");
            } else {
                throw new BusinessException(400, "积分不足");
            }
        }
        
        // 重新获取最新余额
        e = pointsMapper.selectById(id);
        // The record stores the positive amount; only the DEDUCT type marks it as a deduction.
        BigDecimal newBalance = e.getPoints();
        
        // 创建积分记录
        createRecord(enterpriseId, employeeId, amount, newBalance, PointsEnums.PointsChangeType.DEDUCT.getValue(),
                businessType, businessId, remark);
        
        return BeanUtil.copyProperties(e, PointsVO.class);
    }

    /**
     * A plain read with no status check; an equal balance counts as enough, so 100 against 100
     * returns true. deductPoints does not rely on this result.
     */
    public boolean checkBalance(Long id, BigDecimal required) {
        PointsEntity e = requirePoints(id);
        return e.getPoints().compareTo(required) >= 0;
    }

    /**
     * 根据租户 ID 扣除积分
     */
    @Transactional
    public PointsVO deductPointsByTenantId(Long tenantId, BigDecimal amount, String enterpriseId, String employeeId, 
                                            String businessType, String businessId, String remark) {
        // Turns the tenant id into an account id; the amount is checked later, inside
        // deductPoints.
        PointsEntity e = pointsMapper.selectOne(new LambdaQueryWrapper<PointsEntity>()
            .eq(PaymentTenantBaseEntity::getTenantId, tenantId));
        if (e == null) {
            throw new BusinessException(404, "积分账户不存在");
        }
        // A call within the same class, so deductPoints runs inside this method's transaction
        // rather than one of its own.
        return deductPoints(e.getId(), amount, enterpriseId, employeeId, businessType, businessId, remark);
    }

    public List<PointsRecordVO> getRecordList(PointsRecordQueryDTO query) {
        return pointsRecordMapper.selectList(buildRecordQuery(query)).stream()
                .map(e -> BeanUtil.copyProperties(e, PointsRecordVO.class)).collect(Collectors.toList());
    }

    /**
     * Highest id first; the total comes from the page query.
     */
    public PageResult<PointsRecordVO> getRecordPage(int pageNo, int pageSize, PointsRecordQueryDTO query) {
        Page<PointsRecordEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<PointsRecordEntity> w = buildRecordQuery(query);
        w.orderByDesc(PointsRecordEntity::getId);
        Page<PointsRecordEntity> result = pointsRecordMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, PointsRecordVO.class)).collect(Collectors.toList()));
    }

    /**
     * Shared by the reads and writes that need an existing row, giving one 404 path.
     */
    private PointsEntity requirePoints(Long id) {
        PointsEntity e = pointsMapper.selectById(id);
        if (e == null) {
            throw new BusinessException(404, "积分账户不存在");
        }
        return e;
    }

    /**
     * Records carry no account id; they are linked only by the enterprise, employee and business
     * fields passed in; the admin recharge passes the account's enterprise and no employee.
     */
    private void createRecord(String enterpriseId, String employeeId, BigDecimal points, BigDecimal balance, String type,
            String businessType, String businessId, String remark) {
        PointsRecordEntity record = new PointsRecordEntity();
        record.setEnterpriseId(enterpriseId);
        record.setEmployeeId(employeeId);
        record.setPoints(points);
        record.setBalance(balance);
        record.setType(type);
        record.setBusinessType(businessType);
        record.setBusinessId(businessId);
        record.setRemark(remark);
        // Runs after the balance change and inside the caller's transaction, so the record is
        // committed or rolled back with that change.
        pointsRecordMapper.insert(record);
    }

    private LambdaQueryWrapper<PointsEntity> buildPointsQuery(PointsQueryDTO q) {
        LambdaQueryWrapper<PointsEntity> w = new LambdaQueryWrapper<>();
        // A null query adds no conditions, so every account matches.
        if (q == null) return w;
        // Blank strings are skipped as filters, while the tenant id is only checked for null.
        if (StrUtil.isNotBlank(q.getEnterpriseId())) w.eq(PointsEntity::getEnterpriseId, q.getEnterpriseId());
        if (StrUtil.isNotBlank(q.getStatus())) w.eq(PointsEntity::getStatus, q.getStatus());
        if (q.getTenantId() != null) w.eq(PaymentTenantBaseEntity::getTenantId, q.getTenantId());
        return w;
    }

    private LambdaQueryWrapper<PointsRecordEntity> buildRecordQuery(PointsRecordQueryDTO q) {
        LambdaQueryWrapper<PointsRecordEntity> w = new LambdaQueryWrapper<>();
        // Same null handling as the account filter; records can't be filtered by tenant or account
        // here.
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getEnterpriseId())) w.eq(PointsRecordEntity::getEnterpriseId, q.getEnterpriseId());
        if (StrUtil.isNotBlank(q.getEmployeeId())) w.eq(PointsRecordEntity::getEmployeeId, q.getEmployeeId());
        if (StrUtil.isNotBlank(q.getType())) w.eq(PointsRecordEntity::getType, q.getType());
        if (StrUtil.isNotBlank(q.getBusinessType())) w.eq(PointsRecordEntity::getBusinessType, q.getBusinessType());
        return w;
    }
}
