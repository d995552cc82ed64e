/*
 * Exposes REST endpoints under /system/invite that pass invitation-code generation, paged listing
 * and deletion straight to InvitationCodeService and wrap each result in Result.ok. The controller
 * makes no checks of its own: the superuser rule and the status rules sit in the service, and a
 * BusinessException thrown there ends the request.
 */
package com.payment.platform.module.system.invite.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.invite.service.InvitationCodeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 邀请码管理控制器
 */
@Tag(name = "邀请码管理")
@RestController
@RequestMapping("/system/invite")
@RequiredArgsConstructor
public class InvitationCodeController {

    private final InvitationCodeService invitationCodeService;

    @Operation(summary = "生成邀请码")
    @PostMapping("/generate")
    public Result<List<String>> generate(@RequestBody Map<String, Object> body) {
        // count comes from an untyped JSON map, so a number or a numeric string both parse through
        // toString. A missing key means one code, and zero or a negative value leaves the service
        // loop unrun and returns an empty list.
        int count = body.containsKey("count") ? Integer.parseInt(body.get("count").toString()) : 1;
        String description = body.get("description") != null ? body.get("description").toString() : null;
        return Result.ok(invitationCodeService.generate(count, description));
    }

    @Operation(summary = "邀请码列表")
    @GetMapping("/list")
    public Result<?> list(@RequestParam(name = "page_no", defaultValue = "1") int pageNo,
                          @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
                          @RequestParam(required = false) String code,
                          @RequestParam(required = false) String status) {
        return Result.ok(invitationCodeService.list(pageNo, pageSize, code, status));
    }

    @Operation(summary = "删除邀请码")
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // The body is a bare JSON array of ids such as [3,7]. The service rejects the whole batch
        // if any id is missing or already used.
        invitationCodeService.delete(ids);
        return Result.ok();
    }
}
