/*
 * Keeps local pay_department rows in step with Alipay departments. create, update and delete call
 * AlipayDepartmentService first and write the local table only after that call returns, each
 * inside one Spring transaction. The paging, detail, tree and sub-department queries read only the
 * local table. Departments link to one another by the Alipay id stored in departmentId and
 * parentDepartmentId. getOrThrow turns a null or unknown id into a 404 BusinessException, and toVO
 * copies entity properties into the view.
 */
package com.payment.platform.module.payment.department.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.payment.department.dto.DepartmentTreeNode;
import com.payment.platform.module.payment.department.dto.PayDepartmentCreateDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentQueryDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentUpdateDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentVO;
import com.payment.platform.module.payment.department.entity.PayDepartmentEntity;
import com.payment.platform.module.payment.department.mapper.PayDepartmentMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 部门管理业务层
 *
 * <p>新增、修改、删除先调用支付宝接口，成功后再写本地记录；查询只读本地记录。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PayDepartmentService {

    private final PayDepartmentMapper departmentMapper;
    private final AlipayDepartmentService alipayDepartmentService;

    /**
     * 部门分页列表
     */
    public PageResult<PayDepartmentVO> getPage(int pageNo, int pageSize, PayDepartmentQueryDTO query) {
        // Each condition is added only when its value is non-blank. A null query, or one with only
        // blank fields, therefore lists every department.
        LambdaQueryWrapper<PayDepartmentEntity> w = new LambdaQueryWrapper<>();
        if (query != null) {
            if (StrUtil.isNotBlank(query.getEnterpriseId())) w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, query.getEnterpriseId());
            if (StrUtil.isNotBlank(query.getDepartmentName())) w.like(PayDepartmentEntity::getDepartmentName, query.getDepartmentName());
            if (StrUtil.isNotBlank(query.getDepartmentCode())) w.eq(PayDepartmentEntity::getDepartmentCode, query.getDepartmentCode());
            if (StrUtil.isNotBlank(query.getParentDepartmentId())) w.eq(PayDepartmentEntity::getParentDepartmentId, query.getParentDepartmentId());
            if (StrUtil.isNotBlank(query.getStatus())) w.eq(PaymentBaseEntity::getStatus, query.getStatus());
        }
        // Ordering by id after sort order gives a fixed order when sort orders tie, so rows do not
        // shift between pages.
        w.orderByAsc(PayDepartmentEntity::getSortOrder).orderByAsc(PaymentBaseEntity::getId);
        Page<PayDepartmentEntity> r = departmentMapper.selectPage(new Page<>(pageNo, pageSize), w);
        // The total comes from the paged query, and the records are mapped to views in the same
        // order.
        return PageResult.of(pageNo, pageSize, r.getTotal(), r.getRecords().stream().map(this::toVO).toList());
    }

    /**
     * 新增部门：先在支付宝创建，再保存本地记录
     */
    @Transactional
    public PayDepartmentVO create(PayDepartmentCreateDTO dto) {
        // The Alipay call runs first, and the id it returns becomes the local departmentId. That
        // id is the key that parent and child rows refer to.
        String departmentId = alipayDepartmentService.createAlipayDepartment(dto.getEnterpriseId(),
                dto.getDepartmentName(), dto.getDepartmentCode(), dto.getParentDepartmentId());
        // Same-named fields are copied from the DTO, and the Alipay id is then set on top.
        PayDepartmentEntity e = BeanUtil.copyProperties(dto, PayDepartmentEntity.class);
        e.setDepartmentId(departmentId);
        // A blank status defaults to NORMAL.
        if (StrUtil.isBlank(e.getStatus())) e.setStatus("NORMAL");
        departmentMapper.insert(e);
        log.info("创建部门成功: enterprise_id={}, department_id={}", dto.getEnterpriseId(), departmentId);
        // The row is read back after the insert, so the view carries the generated id and any
        // columns the database filled in.
        return toVO(departmentMapper.selectById(e.getId()));
    }

    /**
     * 部门详情
     */
    public PayDepartmentVO getDetail(Long id) {
        return toVO(getOrThrow(id));
    }

    /**
     * 修改部门：先修改支付宝部门，再更新本地记录
     */
    @Transactional
    public PayDepartmentVO update(PayDepartmentUpdateDTO dto) {
        // The row is loaded first, so a missing id fails with 404 before Alipay is called. The
        // enterprise id and Alipay id sent to Alipay come from the stored row, not from the DTO.
        PayDepartmentEntity e = getOrThrow(dto.getId());
        // Null name, code or parent values are passed to Alipay as they are. How they are treated
        // there depends on AlipayDepartmentService.
        alipayDepartmentService.updateAlipayDepartment(e.getEnterpriseId(), e.getDepartmentId(),
                dto.getDepartmentName(), dto.getDepartmentCode(), dto.getParentDepartmentId());
        // Null means unchanged, and each non-null field overwrites the stored value, including an
        // empty string.
        if (dto.getDepartmentName() != null) e.setDepartmentName(dto.getDepartmentName());
        if (dto.getDepartmentCode() != null) e.setDepartmentCode(dto.getDepartmentCode());
        if (dto.getParentDepartmentId() != null) e.setParentDepartmentId(dto.getParentDepartmentId());
        if (dto.getSortOrder() != null) e.setSortOrder(dto.getSortOrder());
        if (dto.getLeaderEmployeeId() != null) e.setLeaderEmployeeId(dto.getLeaderEmployeeId());
        if (dto.getLeaderEmployeeName() != null) e.setLeaderEmployeeName(dto.getLeaderEmployeeName());
        if (dto.getStatus() != null) e.setStatus(dto.getStatus());
        departmentMapper.updateById(e);
        // The row is read back so the view reflects what was actually saved.
        return toVO(departmentMapper.selectById(e.getId()));
    }

    /**
     * 删除部门：先删除支付宝部门，再删除本地记录
     */
    @Transactional
    public void delete(Long id) {
        PayDepartmentEntity e = getOrThrow(id);
        // The Alipay delete comes before the local delete. If that call throws, the local row is
        // not deleted.
        alipayDepartmentService.deleteAlipayDepartment(e.getEnterpriseId(), e.getDepartmentId());
        departmentMapper.deleteById(id);
        log.info("删除部门成功: enterprise_id={}, department_id={}", e.getEnterpriseId(), e.getDepartmentId());
    }

    /**
     * 企业部门树（父子关系按支付宝部门ID关联，找不到父部门的作为根节点）
     */
    public List<DepartmentTreeNode> buildTree(String enterpriseId) {
        // All departments of the enterprise are read in the same order as the paging list, so
        // siblings keep that order under each parent.
        List<PayDepartmentEntity> list = departmentMapper.selectList(new LambdaQueryWrapper<PayDepartmentEntity>()
                .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                .orderByAsc(PayDepartmentEntity::getSortOrder)
                .orderByAsc(PaymentBaseEntity::getId));
        // An index from Alipay id to node. With putIfAbsent, the first row wins when an Alipay id
        // appears twice, so a later duplicate never becomes a parent.
        Map<String, DepartmentTreeNode> byDeptId = new LinkedHashMap<>();
        List<DepartmentTreeNode> nodes = new ArrayList<>();
        for (PayDepartmentEntity e : list) {
            DepartmentTreeNode node = BeanUtil.copyProperties(e, DepartmentTreeNode.class);
            // Every node starts with its own empty child list before any linking happens.
            node.setChildren(new ArrayList<>());
            nodes.add(node);
            // Rows without an Alipay id are never looked up as parents, but they still appear in
            // the tree.
            if (e.getDepartmentId() != null) byDeptId.putIfAbsent(e.getDepartmentId(), node);
        }
        List<DepartmentTreeNode> roots = new ArrayList<>();
        for (DepartmentTreeNode node : nodes) {
            // For example, with A (id d1, no parent), B (d2, parent d1) and C (d3, parent d9,
            // which is not loaded), A and C become roots and B goes under A.
            DepartmentTreeNode parent = node.getParentDepartmentId() == null ? null : byDeptId.get(node.getParentDepartmentId());
            // A node that names itself as its parent is made a root rather than its own child.
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            } else {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * 直属子部门列表
     *
     * @param departmentId 父部门的支付宝部门ID
     */
    public List<PayDepartmentVO> getSubDepartments(String departmentId, String enterpriseId) {
        // Only direct children are returned. Deeper descendants need another call per level.
        return departmentMapper.selectList(new LambdaQueryWrapper<PayDepartmentEntity>()
                        .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                        .eq(PayDepartmentEntity::getParentDepartmentId, departmentId)
                        .orderByAsc(PayDepartmentEntity::getSortOrder)
                        .orderByAsc(PaymentBaseEntity::getId))
                .stream().map(this::toVO).toList();
    }

    private PayDepartmentEntity getOrThrow(Long id) {
        // A null id skips the query and goes straight to the 404.
        PayDepartmentEntity e = id == null ? null : departmentMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "部门不存在");
        return e;
    }

    private PayDepartmentVO toVO(PayDepartmentEntity e) {
        return BeanUtil.copyProperties(e, PayDepartmentVO.class);
    }
}
