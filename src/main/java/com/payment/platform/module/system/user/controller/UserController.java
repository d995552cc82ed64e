/*
 * Exposes user-management HTTP endpoints under /system/user. Most are thin wrappers that bind
 * request data, hand it to UserService and wrap the returned value in a Result. Endpoints acting
 * on the logged-in user first resolve the principal from Spring Security's SecurityContext through
 * currentUser() and answer with an unauthorized Result when there is none. The export and template
 * endpoints bypass Result and write spreadsheet bytes straight to the servlet response. The
 * configured upload path is read only when an avatar is uploaded.
 */
package com.payment.platform.module.system.user.controller;

import com.payment.platform.common.dto.BatchStatusDTO;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.security.LoginUser;
import com.payment.platform.module.system.user.dto.ChangePasswordDTO;
import com.payment.platform.module.system.user.dto.ResetPasswordDTO;
import com.payment.platform.module.system.user.dto.UserCreateDTO;
import com.payment.platform.module.system.user.dto.UserInfoVO;
import com.payment.platform.module.system.user.dto.UserUpdateDTO;
import com.payment.platform.module.system.user.dto.UserVO;
import com.payment.platform.module.system.user.service.UserService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/system/user")
public class UserController {

    private final UserService userService;

    /** 从SecurityContext获取当前登录用户，未登录返回null */
    private LoginUser currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The instanceof pattern both checks and casts the principal, so a missing Authentication
        // and a principal of any other type both yield null instead of throwing.
        return (authentication != null && authentication.getPrincipal() instanceof LoginUser u) ? u : null;
    }

    @GetMapping("/current/info")
    public Result<UserInfoVO> getCurrentUserInfo() {
        LoginUser u = currentUser();
        // Checking for null here means the service is only ever called with a real LoginUser.
        return u == null ? Result.unauthorized("未登录") : Result.ok(userService.getCurrentUserInfo(u));
    }

    /**
     * Falls back to static/upload when file.upload-path is not configured. As an injected field it
     * is set after construction and is only read inside uploadCurrentUserAvatar.
     */
    @Value("${file.upload-path:static/upload}")
    private String uploadPath;

    @GetMapping("/list")
    public Result<PageResult<UserVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            @RequestParam(required = false) String username,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String mobile,
            @RequestParam(required = false) String status,
            @RequestParam(name = "dept_id", required = false) Long deptId,
            @RequestParam(required = false) String email,
            @RequestParam(name = "created_time", required = false) String createdTime,
            @RequestParam(name = "created_id", required = false) Long createdId,
            @RequestParam(name = "updated_id", required = false) Long updatedId) {
        // The service takes the filters in a different order from the request parameters: email
        // comes before status, and createdTime comes last. Several of them are Strings, so the
        // arguments must be kept aligned by hand. Absent filters arrive as null, and paging
        // defaults to page 1 with 10 rows.
        return Result.ok(userService.getUserPage(pageNo, pageSize, username, name, mobile, email, status, deptId, createdId, updatedId, createdTime));
    }

    @GetMapping("/detail/{id}")
    public Result<UserInfoVO> detail(@PathVariable Long id) {
        return Result.ok(userService.getUserDetail(id));
    }

    @PostMapping("/create")
    public Result<UserVO> create(@Valid @RequestBody UserCreateDTO body) {
        // @Valid runs bean validation on the body before this line, so input that fails the DTO
        // constraints never reaches the service.
        return Result.ok(userService.createUser(body));
    }

    @PutMapping("/update/{id}")
    public Result<UserVO> update(@PathVariable Long id, @Valid @RequestBody UserUpdateDTO body) {
        return Result.ok(userService.updateUser(id, body));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // The ids come from the request body rather than the URL, so a single DELETE can remove
        // several users.
        userService.deleteUsers(ids);
        return Result.ok();
    }

    @PatchMapping("/available/setting")
    public Result<Void> batchStatus(@Valid @RequestBody BatchStatusDTO body) {
        // Every id in the list receives the same status value.
        userService.batchSetStatus(body.getIds(), body.getStatus());
        return Result.ok();
    }

    @PutMapping("/current/password/change")
    public Result<Void> changePassword(@Valid @RequestBody ChangePasswordDTO body) {
        LoginUser u = currentUser();
        if (u == null) return Result.unauthorized("未登录");
        // Both the old and the new password are passed together with the resolved LoginUser, so
        // the change applies to whoever is logged in.
        userService.changePassword(u, body.getOldPwd(), body.getNewPwd());
        return Result.ok();
    }

    @PutMapping("/reset/password")
    public Result<Void> resetPassword(@Valid @RequestBody ResetPasswordDTO body) {
        // The target is the user id given in the body, not the current principal.
        userService.resetPassword(body.getId(), body.getNewPwd());
        return Result.ok();
    }

    /** 更新当前登录用户信息 */
    @PutMapping("/current/info/update")
    public Result<UserVO> updateCurrentUser(Authentication authentication, @RequestBody Map<String, Object> body) {
        // Takes the principal from the Authentication argument that Spring resolves and casts it
        // straight to LoginUser, instead of going through currentUser().
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        return Result.ok(userService.updateCurrentUserInfo(loginUser, body));
    }

    /** 上传当前登录用户头像 */
    @PostMapping("/current/avatar/upload")
    public Result<Map<String, String>> uploadCurrentUserAvatar(@RequestParam("file") MultipartFile file) {
        LoginUser u = currentUser();
        if (u == null) return Result.unauthorized("未登录");
        String fileUrl = userService.uploadAvatar(u, file, uploadPath);
        // The URL is wrapped in a one-entry map under file_url. Map.of rejects null values, so the
        // service must return a non-null URL.
        return Result.ok(Map.of("file_url", fileUrl));
    }

    /** 用户注册 */
    @PostMapping("/register")
    public Result<UserVO> register(@RequestBody Map<String, Object> body) {
        // The body is a raw map with no @Valid, so any field checks are left to the service.
        return Result.ok(userService.register(body));
    }

    /** 忘记密码 */
    @PostMapping("/forget/password")
    public Result<Void> forgetPassword(@RequestBody Map<String, Object> body) {
        userService.forgetPassword(body);
        return Result.ok();
    }

    /** 导出用户信息 */
    @PostMapping("/export")
    public void exportUser(@RequestBody Map<String, Object> body, HttpServletResponse response) throws IOException {
        byte[] bytes = userService.exportUsers(body);
        // The content type and Content-Disposition must be set before the first write, because
        // writing the body can commit the response and headers cannot change after that.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=user_export.xlsx");
        response.getOutputStream().write(bytes);
    }

    /** 用户导入模板下载 */
    @GetMapping("/import/template")
    public void downloadTemplateUser(HttpServletResponse response) throws IOException {
        // The template bytes are produced entirely by the service. This method only adds the xlsx
        // download headers and writes the bytes as they are.
        byte[] bytes = userService.downloadUserTemplate();
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=user_import_template.xlsx");
        response.getOutputStream().write(bytes);
    }

    /** 用户导入文件接收 */
    @PostMapping("/import/data")
    public Result<Void> importUser(@RequestParam("file") MultipartFile file) {
        // An ok Result means only that importUsers returned without throwing.
        userService.importUsers(file);
        return Result.ok();
    }

    public UserController(final UserService userService) {
        this.userService = userService;
    }
}
