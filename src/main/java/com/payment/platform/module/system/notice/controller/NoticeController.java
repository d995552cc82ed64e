/*
 * Maps the /system/notice REST endpoints onto NoticeService and wraps each outcome in Result.ok,
 * except export, which writes a spreadsheet straight to the response. Writes go through the
 * service's transactional methods, which throw BusinessException for missing or duplicate notices.
 * Export makes two service calls in order: it fetches the filtered list, then turns that list into
 * workbook bytes.
 */
package com.payment.platform.module.system.notice.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.notice.dto.NoticeCreateDTO;
import com.payment.platform.module.system.notice.dto.NoticeQueryDTO;
import com.payment.platform.module.system.notice.dto.NoticeUpdateDTO;
import com.payment.platform.module.system.notice.dto.NoticeVO;
import com.payment.platform.module.system.notice.service.NoticeService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.Map;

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

@RestController
@RequestMapping("/system/notice")
public class NoticeController {
    private final NoticeService noticeService;

    /**
     * An unknown id surfaces as the service's 404 BusinessException rather than a null body.
     */
    @GetMapping("/detail/{id}")
    public Result<NoticeVO> getDetail(@PathVariable Long id) {
        return Result.ok(noticeService.getNoticeDetail(id));
    }

    /**
     * Takes no paging input; the service returns the first ten notices with status "0".
     */
    @GetMapping("/available")
    public Result<PageResult<NoticeVO>> getAvailable() {
        return Result.ok(noticeService.getNoticeAvailablePage());
    }

    /**
     * page_no and page_size default to 1 and 10; other query parameters bind into the filter DTO,
     * whose blank fields the service ignores.
     */
    @GetMapping("/list")
    public Result<PageResult<NoticeVO>> getPage(@RequestParam(value = "page_no", defaultValue = "1") int pageNo,
                                                 @RequestParam(value = "page_size", defaultValue = "10") int pageSize,
                                                 @Valid NoticeQueryDTO dto) {
        return Result.ok(noticeService.getNoticePage(pageNo, pageSize, dto));
    }

    @PostMapping("/create")
    public Result<NoticeVO> create(@Valid @RequestBody NoticeCreateDTO dto) {
        return Result.ok(noticeService.createNotice(dto));
    }

    /**
     * The path id is written into the DTO, so it overrides any id sent in the body.
     */
    @PutMapping("/update/{id}")
    public Result<NoticeVO> update(@PathVariable Long id, @RequestBody NoticeUpdateDTO dto) {
        dto.setId(id);
        return Result.ok(noticeService.updateNotice(id, dto));
    }

    /**
     * Ids arrive as a JSON array in the DELETE request body; an empty array is rejected by the
     * service with 400.
     */
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        noticeService.deleteNotices(ids);
        return Result.ok();
    }

    /**
     * Expects a body such as {"ids":[3,7],"status":"1"}; the integers are widened to Long before
     * the service updates each notice.
     */
    @PatchMapping("/available/setting")
    public Result<Void> batchSetStatus(@RequestBody Map<String, Object> body) {
        // JSON numbers in an untyped map are deserialized as Integer
        @SuppressWarnings("unchecked")
        List<Integer> idList = (List<Integer>) body.get("ids");
        List<Long> ids = idList.stream().map(Long::valueOf).toList();
        noticeService.batchSetStatus(ids, (String) body.get("status"));
        return Result.ok();
    }

    /**
     * Filters come from request parameters, not the body; the workbook is built in memory and
     * written in one call after the content type and attachment headers are set.
     */
    @PostMapping("/export")
    public void export(@Valid NoticeQueryDTO dto, HttpServletResponse response) throws IOException {
        List<NoticeVO> list = noticeService.getNoticeList(dto);
        byte[] bytes = noticeService.exportNotice(list);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=notice_export.xlsx");
        response.getOutputStream().write(bytes);
    }

    public NoticeController(final NoticeService noticeService) {
        this.noticeService = noticeService;
    }
}
