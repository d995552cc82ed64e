/*
 * Serves the online-session monitor under /monitor/online: a paged listing that can be filtered,
 * kicking out one session, and clearing all sessions. The listing calls OnlineService twice with
 * the same username and ip filters, once for the page of rows and once for the total count. It
 * then builds a page envelope around the two results.
 */
package com.payment.platform.module.monitor.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.monitor.dto.OnlineUserVO;
import com.payment.platform.module.monitor.service.OnlineService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monitor/online")
public class OnlineController {

    private final OnlineService onlineService;

    @GetMapping("/list")
    public Result<Map<String, Object>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(required = false) String username,
            @RequestParam(required = false) String ip) {

        List<OnlineUserVO> items = onlineService.getOnlineList(pageNo, pageSize, username, ip);
        long total = onlineService.getOnlineTotal(username, ip);

        // LinkedHashMap keeps the response fields in insertion order: items, total, page_no,
        // page_size, has_next.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("items", items);
        result.put("total", total);
        result.put("page_no", pageNo);
        result.put("page_size", pageSize);
        // A next page exists when the rows covered so far are fewer than the total; for example,
        // page 2 of size 20 with a total of 45 gives 40 < 45, which is true. The long cast keeps
        // the product from overflowing int.
        result.put("has_next", (long) pageNo * pageSize < total);
        return Result.ok(result);
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody Map<String, String> body) {
        // A body without session_id passes null to kickOut.
        String sessionId = body.get("session_id");
        onlineService.kickOut(sessionId);
        return Result.ok();
    }

    @DeleteMapping("/clear")
    public Result<Void> clear() {
        onlineService.clearAll();
        return Result.ok();
    }

    public OnlineController(final OnlineService onlineService) {
        this.onlineService = onlineService;
    }
}
