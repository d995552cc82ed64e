/*
 * Drives the Alipay enterprise-employee API and mirrors its results into the local employee and
 * user tables. Adding builds an SDK model from a snake_case map and calls Alipay. It then finds or
 * creates a platform user whose username is the returned employee id, and inserts an employee row
 * linked to that user in one transaction. Querying fetches the remote details and overlays
 * selected non-null fields from the local row, while deletion requires the local row before
 * deleting remotely and then cleans up scopes, the user and the row. Every AlipayApiException
 * surfaces as a BusinessException with code 400.
 */
package com.payment.platform.module.payment.employee.service;

import cn.hutool.core.util.IdUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcEmployeeAddModel;
import com.alipay.api.domain.AlipayCommerceEcEmployeeDeleteModel;
import com.alipay.api.domain.AlipayCommerceEcEmployeeInfoModifyModel;
import com.alipay.api.domain.AlipayCommerceEcEmployeeInfoQueryModel;
import com.alipay.api.domain.AlipayCommerceEcEmployeeInviteQueryModel;
import com.alipay.api.domain.EmployeeInfoDTO;
import com.alipay.api.request.AlipayCommerceEcEmployeeAddRequest;
import com.alipay.api.request.AlipayCommerceEcEmployeeDeleteRequest;
import com.alipay.api.request.AlipayCommerceEcEmployeeInfoModifyRequest;
import com.alipay.api.request.AlipayCommerceEcEmployeeInfoQueryRequest;
import com.alipay.api.request.AlipayCommerceEcEmployeeInviteQueryRequest;
import com.alipay.api.response.AlipayCommerceEcEmployeeAddResponse;
import com.alipay.api.response.AlipayCommerceEcEmployeeDeleteResponse;
import com.alipay.api.response.AlipayCommerceEcEmployeeInfoModifyResponse;
import com.alipay.api.response.AlipayCommerceEcEmployeeInfoQueryResponse;
import com.alipay.api.response.AlipayCommerceEcEmployeeInviteQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.employee.entity.EmployeeEntity;
import com.payment.platform.module.payment.employee.mapper.EmployeeMapper;
import com.payment.platform.module.payment.expense.institution.service.InstitutionScopeSyncService;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支付宝员工管理服务
 *
 * 封装员工管理相关API：添加、查询、修改、删除、获取签约链接
 */
@Service
public class AlipayEmployeeService {

    /**
     * Used only for the warnings when the local merge or the scope removal fails, and for the
     * success line after a modify.
     */
    private static final Logger log = LoggerFactory.getLogger(AlipayEmployeeService.class);

    /**
     * addEmployee and inviteQuery ask it for a client with a null enterprise id, while query,
     * modify and delete pass the caller's enterprise id.
     */
    private final AlipayClientFactory alipayClientFactory;
    private final EmployeeMapper employeeMapper;
    private final UserMapper userMapper;
    /**
     * Hashes the random initial password given to each user created in addEmployee.
     */
    private final PasswordEncoder passwordEncoder;
    /**
     * Serves two jobs: writing list and profile values as JSON text for the employee row, and
     * turning a local EmployeeEntity into a map for the merge in queryEmployee.
     */
    private final ObjectMapper objectMapper;
    /**
     * Called only from deleteEmployee, to take the removed employee out of institution scopes.
     */
    private final InstitutionScopeSyncService institutionScopeSyncService;

    /**
     * 添加员工
     *
     * @param data 员工信息
     * @return 包含 employee_id、sign_url、share_code、iot_unique_id 的结果
     */
    @Transactional
    public Map<String, Object> addEmployee(Map<String, Object> data) {
        // Only AlipayApiException is caught and rewrapped. BusinessException and a
        // ClassCastException from a wrongly typed map value propagate unchanged, and either one
        // rolls back the transaction.
        try {
            AlipayCommerceEcEmployeeAddModel model = new AlipayCommerceEcEmployeeAddModel();
            // Each value is cast straight to String. A missing key gives null, and a non-string
            // value throws ClassCastException before Alipay is called.
            model.setEnterpriseId((String) data.get("enterprise_id"));
            model.setEmployeeName((String) data.get("employee_name"));
            model.setIdentityType((String) data.get("identity_type"));
            model.setIdentity((String) data.get("identity"));
            model.setIdentityOpenId((String) data.get("identity_open_id"));
            model.setEmployeeMobile((String) data.get("employee_mobile"));
            model.setEmployeeEmail((String) data.get("employee_email"));
            model.setEmployeeCertType((String) data.get("employee_cert_type"));
            model.setEmployeeCertNo((String) data.get("employee_cert_no"));
            model.setIotCheckType((String) data.get("iot_check_type"));
            model.setEmployeeNo((String) data.get("employee_no"));
            // 设置签约完成跳转链接
            model.setSignReturnUrl("alipays://platformapi/startapp?appId=YOUR_APP_ID");

            // safeCastList returns null for a non-List value, and that null is passed to the
            // setter.
            if (data.containsKey("department_ids")) {
                model.setDepartmentIds(safeCastList(data.get("department_ids")));
            }
            if (data.containsKey("accounting_entity_ids")) {
                // 通过反射设置，SDK 不支持时跳过
                invokeSet(model, "setAccountingEntityIds", safeCastList(data.get("accounting_entity_ids")));
            }
            if (data.containsKey("label_names")) {
                // 通过反射设置，SDK 不支持时跳过
                invokeSet(model, "setLabelNames", safeCastList(data.get("label_names")));
            }
            if (data.containsKey("create_share_code")) {
                // The value must be a Boolean object. A string such as "true" throws
                // ClassCastException.
                model.setCreateShareCode((Boolean) data.get("create_share_code"));
            }
            if (data.containsKey("sign_url_carry_info")) {
                model.setSignUrlCarryInfo((Boolean) data.get("sign_url_carry_info"));
            }
            if (data.containsKey("profiles")) {
                model.setProfiles((String) data.get("profiles"));
            }

            AlipayCommerceEcEmployeeAddRequest request = new AlipayCommerceEcEmployeeAddRequest();
            request.setBizModel(model);

            // A transport or signing failure throws AlipayApiException, which the outer catch
            // turns into a 400.
            AlipayCommerceEcEmployeeAddResponse response =
                alipayClientFactory.getClient((String) null).execute(request);

            // The error text prefers Alipay's sub-message and falls back to the general message
            // when the sub-message is null.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "添加员工失败: " +
                    (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // 2. 确定平台用户：优先用 employee_id，已存在则跳过创建
            String username = response.getEmployeeId();
            Long userId = null;
            // If a user with this username already exists, its id is reused and no second user is
            // inserted.
            var existUser = userMapper.selectOne(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getUsername, username));
            if (existUser == null) {
                UserEntity newUser = new UserEntity();
                newUser.setUsername(username);
                // 随机密码：员工以短信登录（手机号已存）或由管理员重置密码
                newUser.setPassword(passwordEncoder.encode(IdUtil.nanoId(16)));
                newUser.setName((String) data.get("employee_name"));
                newUser.setMobile((String) data.get("employee_mobile"));
                newUser.setEmail((String) data.get("employee_email"));
                // Records the origin of the user as "e:<enterprise>:<employee>". For example,
                // enterprise E1 and employee 2088 give "e:E1:2088".
                newUser.setDescription("e:" + data.get("enterprise_id") + ":" + response.getEmployeeId());
                userMapper.insert(newUser);
                // Reads the id that MyBatis-Plus writes back into the entity after insert.
                userId = newUser.getId();
            } else {
                userId = existUser.getId();
            }

            // 3. 持久化员工记录（关联 user_id，enterprise_id 通过入参）
            EmployeeEntity employee = new EmployeeEntity();
            // The local row is keyed by the employee id that Alipay returned, while enterprise_id
            // comes from the caller's map.
            employee.setEmployeeId(response.getEmployeeId());
            employee.setEnterpriseId((String) data.get("enterprise_id"));
            employee.setEmployeeName((String) data.get("employee_name"));
            employee.setEmployeeNo((String) data.get("employee_no"));
            employee.setIdentityType((String) data.get("identity_type"));
            employee.setIdentity((String) data.get("identity"));
            employee.setIdentityOpenId((String) data.get("identity_open_id"));
            employee.setEmployeeMobile((String) data.get("employee_mobile"));
            employee.setEmployeeEmail((String) data.get("employee_email"));
            employee.setEmployeeCertType((String) data.get("employee_cert_type"));
            employee.setEmployeeCertNo((String) data.get("employee_cert_no"));
            employee.setIotCheckType((String) data.get("iot_check_type"));

            // 需要序列化为 JSON 的字段
            if (data.containsKey("department_ids")) {
                // Lists are stored as JSON text, so ["d1","d2"] becomes the string ["d1","d2"].
                // Unlike the request above, a non-List value is still stored, because toJson
                // serializes any object.
                employee.setDepartmentIds(toJson(data.get("department_ids")));
            }
            if (data.containsKey("accounting_entity_ids")) {
                employee.setAccountingEntityIds(toJson(data.get("accounting_entity_ids")));
            }
            if (data.containsKey("label_names")) {
                employee.setLabelNames(toJson(data.get("label_names")));
            }
            if (data.containsKey("profiles")) {
                // profiles is a String, so writeValueAsString stores it quoted: the text abc
                // becomes "abc" with the quotes included.
                employee.setProfiles(toJson(data.get("profiles")));
            }

            employee.setSignUrl(response.getSignUrl());
            employee.setShareCode(response.getShareCode());
            employee.setIotUniqueId(response.getIotUniqueId());
            employee.setUserId(userId);
            // Every newly added employee starts with status EMPLOYEE_CREATE.
            employee.setStatus("EMPLOYEE_CREATE");

            if (data.containsKey("create_share_code")) {
                employee.setCreateShareCode((Boolean) data.get("create_share_code"));
            }
            if (data.containsKey("sign_url_carry_info")) {
                employee.setSignUrlCarryInfo((Boolean) data.get("sign_url_carry_info"));
            }
            employee.setSignReturnUrl("alipays://platformapi/startapp?appId=YOUR_APP_ID");

            // This insert shares a transaction with the user insert, so a failure undoes both. The
            // Alipay call made earlier lies outside the transaction and is not undone.
            employeeMapper.insert(employee);

            // LinkedHashMap keeps the keys in insertion order in the response.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("employee_id", response.getEmployeeId());
            result.put("sign_url", response.getSignUrl());
            result.put("share_code", response.getShareCode());
            result.put("iot_unique_id", response.getIotUniqueId());
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "添加员工失败: " + e.getMessage());
        }
    }

    /**
     * 查询员工详情
     *
     * @param enterpriseId  企业ID
     * @param employeeId    员工ID（可选）
     * @param employeeEmail 员工邮箱（可选）
     * @param employeeMobile 员工手机（可选）
     * @return 员工详情
     */
    public Map<String, Object> queryEmployee(String enterpriseId, String employeeId,
                                               String employeeEmail, String employeeMobile) {
        try {
            AlipayCommerceEcEmployeeInfoQueryModel model = new AlipayCommerceEcEmployeeInfoQueryModel();
            model.setEnterpriseId(enterpriseId);
            model.setEmployeeId(employeeId);
            // Email goes through reflection, so it is skipped when the query model has no matching
            // setter.
            if (employeeEmail != null) {
                invokeSet(model, "setEmployeeEmail", employeeEmail);
            }
            if (employeeMobile != null) {
                model.setMobile(employeeMobile);
            }

            AlipayCommerceEcEmployeeInfoQueryRequest request = new AlipayCommerceEcEmployeeInfoQueryRequest();
            request.setBizModel(model);

            AlipayCommerceEcEmployeeInfoQueryResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);

            // Unlike add and delete, this failure message uses only getMsg, not the sub-message.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "查询员工详情失败: " + response.getMsg());
            }

            // 使用 EmployeeInfoDTO 映射结果
            EmployeeInfoDTO info = response.getEmployeeInfo();
            Map<String, Object> mapped = new LinkedHashMap<>();
            // With no employee info from Alipay the map starts empty, and it can be filled only by
            // the local merge below.
            if (info != null) {
                mapped.put("employee_id", info.getEmployeeId());
                mapped.put("employee_name", info.getEmployeeName());
                mapped.put("employee_no", info.getEmployeeNo());
                mapped.put("employee_email", info.getEmail());
                mapped.put("employee_mobile", info.getMobile());
                mapped.put("employee_cert_type", info.getEmployeeCertType());
                mapped.put("employee_cert_no", info.getEmployeeCertNo());
                mapped.put("identity_open_id", info.getOpenId());
                mapped.put("created_time", info.getGmtCreate());
                mapped.put("updated_time", info.getGmtModified());
                mapped.put("department_ids", info.getDepartmentList());
                // 标签名：通过反射取值，SDK 未提供 getter 时为 null
                mapped.put("label_names", invokeGet(info, "getLabelNames"));
                mapped.put("enterprise_id", enterpriseId);
            }

            // 合并本地数据库中的员工信息（含 status、identity_type 等扩展字段）
            try {
                // Always filters on enterprise id, plus each identifier that is non-null. If all
                // three are null, every employee of the enterprise matches, and selectOne then
                // fails on more than one row; the catch below turns that failure into a warning.
                var w = new LambdaQueryWrapper<EmployeeEntity>()
                    .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
                if (employeeId != null) w.eq(EmployeeEntity::getEmployeeId, employeeId);
                if (employeeEmail != null) w.eq(EmployeeEntity::getEmployeeEmail, employeeEmail);
                if (employeeMobile != null) w.eq(EmployeeEntity::getEmployeeMobile, employeeMobile);
                EmployeeEntity local = employeeMapper.selectOne(w);
                if (local != null) {
                    // These keys overwrite the remote values whenever the local value is non-null.
                    // For example, a local employee_mobile replaces the one Alipay returned.
                    String[] fields = {"status", "identity_type", "identity", "iot_check_type",
                        "withholding_sign_str", "free_sign_token", "share_code", "sign_url",
                        "expire_time", "profiles", "department_ids", "accounting_entity_ids",
                        "role_list", "employee_cert_type", "employee_cert_no",
                        "employee_email", "employee_mobile"};
                    @SuppressWarnings("unchecked")
                    Map<String, Object> localMap = objectMapper.convertValue(local, Map.class);
                    for (String f : fields) {
                        Object v = localMap.get(f);
                        // A null local value leaves the remote value, or the absence of a key, in
                        // place.
                        if (v != null) mapped.put(f, v);
                    }
                }
            } catch (Exception e) {
                // A merge failure is only logged, and the remote result is still returned.
                log.warn("合并本地员工数据失败: {}", e.getMessage());
            }

            return mapped;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "查询员工详情失败: " + e.getMessage());
        }
    }

    /**
     * 获取签约链接
     *
     * @param data 包含 enterprise_id 和 employee_id
     * @return 签约链接信息
     */
    public Map<String, Object> inviteQuery(Map<String, Object> data) {
        try {
            AlipayCommerceEcEmployeeInviteQueryModel model = new AlipayCommerceEcEmployeeInviteQueryModel();
            model.setEnterpriseId((String) data.get("enterprise_id"));
            model.setEmployeeId((String) data.get("employee_id"));
            // Optional keys are copied only when present. A present key with a null value still
            // sets null.
            if (data.containsKey("page_content_code")) {
                model.setPageContentCode((String) data.get("page_content_code"));
            }
            if (data.containsKey("withholding_sign_str")) {
                model.setWithholdingSignStr((String) data.get("withholding_sign_str"));
            }
            if (data.containsKey("create_share_code")) {
                // Here create_share_code must be a String, whereas addEmployee casts the same key
                // to Boolean. A Boolean value in this method throws ClassCastException.
                model.setCreateShareCode((String) data.get("create_share_code"));
            }

            AlipayCommerceEcEmployeeInviteQueryRequest request = new AlipayCommerceEcEmployeeInviteQueryRequest();
            request.setBizModel(model);

            AlipayCommerceEcEmployeeInviteQueryResponse response =
                alipayClientFactory.getClient((String) null).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "获取签约链接失败: " + response.getSubMsg());
            }

            Map<String, Object> result = new LinkedHashMap<>();
            // enterprise_id falls back to the request value, and both sign URLs default to the
            // empty string. share_code is passed through and may be null.
            result.put("enterprise_id", response.getEnterpriseId() != null ? response.getEnterpriseId() : data.get("enterprise_id"));
            result.put("sign_url", response.getSignUrl() != null ? response.getSignUrl() : "");
            result.put("mini_app_sign_url", response.getMiniAppSignUrl() != null ? response.getMiniAppSignUrl() : "");
            result.put("share_code", response.getShareCode());
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "获取签约链接失败: " + e.getMessage());
        }
    }

    /**
     * 修改员工信息
     *
     * @param enterpriseId 企业ID
     * @param employeeId   员工ID
     * @param data         待修改字段
     */
    public void modifyEmployee(String enterpriseId, String employeeId, Map<String, Object> data) {
        // Only the remote record changes. The local employee row and its user are not updated
        // here.
        try {
            AlipayCommerceEcEmployeeInfoModifyModel model = new AlipayCommerceEcEmployeeInfoModifyModel();
            model.setEnterpriseId(enterpriseId);
            model.setEmployeeId(employeeId);
            // Only keys present in data are sent. For example, {"employee_no":"A1"} changes just
            // the employee number.
            if (data.containsKey("employee_name")) model.setEmployeeName((String) data.get("employee_name"));
            if (data.containsKey("employee_no")) model.setEmployeeNo((String) data.get("employee_no"));
            if (data.containsKey("employee_mobile")) model.setEmployeeMobile((String) data.get("employee_mobile"));
            if (data.containsKey("employee_email")) model.setEmployeeEmail((String) data.get("employee_email"));

            AlipayCommerceEcEmployeeInfoModifyRequest request = new AlipayCommerceEcEmployeeInfoModifyRequest();
            request.setBizModel(model);

            AlipayCommerceEcEmployeeInfoModifyResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "修改员工信息失败: " + response.getMsg());
            }
            // Reached only when Alipay reports success.
            log.info("支付宝员工信息修改成功: employee_id={}, enterprise_id={}", employeeId, enterpriseId);
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "修改员工信息失败: " + e.getMessage());
        }
    }

    /**
     * 删除员工
     *
     * @param enterpriseId 企业ID
     * @param employeeId   员工ID
     * @return 删除结果
     */
    @Transactional
    public Map<String, String> deleteEmployee(String enterpriseId, String employeeId) {
        try {
            // 1. 查找本地员工记录（先于远端删除，本地没有时不动远端）
            EmployeeEntity emp = employeeMapper.selectOne(
                new LambdaQueryWrapper<EmployeeEntity>()
                    .eq(EmployeeEntity::getEmployeeId, employeeId)
                    .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId));
            // Answers 404 before any remote call, so an employee unknown locally is never deleted
            // from Alipay.
            if (emp == null) {
                throw new BusinessException(404, "员工 " + employeeId + " 不存在");
            }

            AlipayCommerceEcEmployeeDeleteModel model = new AlipayCommerceEcEmployeeDeleteModel();
            model.setEnterpriseId(enterpriseId);
            model.setEmployeeId(employeeId);

            AlipayCommerceEcEmployeeDeleteRequest request = new AlipayCommerceEcEmployeeDeleteRequest();
            request.setBizModel(model);

            AlipayCommerceEcEmployeeDeleteResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);

            // Throwing here rolls back nothing local, because no local change has happened yet.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "删除员工失败: " + (response.getSubMsg() != null ?
                    response.getSubMsg() : response.getMsg()));
            }

            // 2. 从制度适用范围中移除该员工，失败不影响删除
            try {
                // Any exception is logged and swallowed, so the user and the row are still
                // deleted.
                institutionScopeSyncService.removeEmployeeFromInstitutionScopes(enterpriseId, employeeId);
            } catch (Exception e) {
                log.warn("从制度移除解约员工失败（不影响主体操作）: {}", e.getMessage());
            }

            // 3. 删除关联的 user
            if (emp.getUserId() != null) {
                // The linked platform user is removed together with the employee. With no user_id,
                // only the row is deleted.
                userMapper.deleteById(emp.getUserId());
            }

            // 4. 删除员工记录
            employeeMapper.deleteById(emp.getId());

            // Immutable single-entry result echoing the deleted employee id.
            return Map.of("employee_id", employeeId);
        } catch (AlipayApiException e) {
            // The local lookup happens before the remote call, so reaching this catch means no
            // local row was deleted yet.
            throw new BusinessException(400, "删除员工失败: " + e.getMessage());
        }
    }

    // ==================== 内部辅助方法 ====================

    /**
     * 安全转换 List 类型
     */
    @SuppressWarnings("unchecked")
    private List<String> safeCastList(Object obj) {
        // Only the container type is checked, not the elements; a List of numbers passes as
        // List<String>. Any non-List, including null, yields null.
        if (obj instanceof List) {
            return (List<String>) obj;
        }
        return null;
    }

    /**
     * 将对象安全序列化为 JSON 字符串
     */
    private String toJson(Object obj) {
        // null stays null, so the entity field is set to null rather than to the text "null".
        if (obj == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // On a serialization failure, the value's toString text is stored instead of JSON.
            return obj.toString();
        }
    }

    /**
     * SDK 模型未提供 setter 时，通过反射安全调用
     */
    private void invokeSet(Object target, String methodName, Object value) {
        // A null value never triggers a call, so a setter cannot be used to clear a field.
        if (value == null) return;
        try {
            // 按名称查找参数类型兼容的 setter（如 List 形参接收 ArrayList 实参）
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(value)) {
                    // An exception thrown by the setter is swallowed just like a missing setter,
                    // so the field is silently left unset.
                    method.invoke(target, value);
                    return;
                }
            }
        } catch (Exception ignored) {
            // SDK 未支持此字段，跳过
        }
    }

    /**
     * Looks up a public no-argument method by exact name. A missing method or any exception from
     * it yields null.
     */
    private Object invokeGet(Object target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * All six collaborators are injected once through this constructor and never reassigned.
     */
    public AlipayEmployeeService(final AlipayClientFactory alipayClientFactory,
                                final EmployeeMapper employeeMapper,
                                final UserMapper userMapper,
                                final PasswordEncoder passwordEncoder,
                                final ObjectMapper objectMapper,
                                final InstitutionScopeSyncService institutionScopeSyncService) {
        this.alipayClientFactory = alipayClientFactory;
        this.employeeMapper = employeeMapper;
        this.userMapper = userMapper;
        this.passwordEncoder = passwordEncoder;
        this.objectMapper = objectMapper;
        this.institutionScopeSyncService = institutionScopeSyncService;
    }
}
