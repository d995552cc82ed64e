/*
 * Maps file-manager operations under /monitor/resource onto ResourceService: listing a directory,
 * uploading, downloading, deleting, moving, copying, renaming and creating directories. Most
 * endpoints unpack snake_case keys from a JSON body or the query string, pass the plain strings
 * through and return Result. Download instead streams the file bytes directly as an attachment.
 */
package com.payment.platform.module.monitor.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.monitor.dto.FileInfoVO;
import com.payment.platform.module.monitor.service.ResourceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/monitor/resource")
public class ResourceController {

    private final ResourceService resourceService;

    @GetMapping("/list")
    public Result<List<FileInfoVO>> list(
            @RequestParam(name = "page_no", required = false) Integer pageNo,
            @RequestParam(name = "page_size", required = false) Integer pageSize,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String path,
            @RequestParam(name = "include_hidden", required = false) Boolean includeHidden) {
        // Returns the service's listing for path as it is; when the parameter is omitted, Spring
        // passes null.
        return Result.ok(resourceService.listDirectory(path));
    }

    @PostMapping("/upload")
    public Result<FileInfoVO> upload(@RequestParam("file") MultipartFile file,
                                     @RequestParam(required = false) String path) {
        return Result.ok(resourceService.uploadFile(file, path));
    }

    @GetMapping("/download")
    public ResponseEntity<InputStreamResource> download(@RequestParam String path) throws IOException {
        // The service resolves the requested path string to a Path on disk, and the rest of the
        // response is built from that resolved file rather than from the raw parameter.
        Path filePath = resourceService.downloadFile(path);
        File f = filePath.toFile();
        FileInputStream fis = new FileInputStream(f);
        HttpHeaders headers = new HttpHeaders();
        // Octet-stream plus the file length lets clients treat the body as a raw download of known
        // size.
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentLength(f.length());
        // 使用 RFC 5987 编码 filename* 避免非 ASCII 字符乱码
        String encoded = URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20");
        // For example, a file named a b.txt is sent as filename*=UTF-8''a%20b.txt, because the +
        // that URLEncoder produces for a space was swapped for %20.
        headers.set("Content-Disposition", "attachment; filename*=UTF-8''" + encoded);
        return ResponseEntity.ok()
                .headers(headers)
                .body(new InputStreamResource(fis));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<String> paths) {
        // The body is a JSON array of path strings, handed to the service as one batch.
        resourceService.delete(paths);
        return Result.ok();
    }

    @PostMapping("/move")
    public Result<Void> move(@RequestBody Map<String, Object> body) {
        // Both values are cast to String, so a non-string JSON value fails with ClassCastException
        // before the service runs, and a missing key arrives as null.
        resourceService.move((String) body.get("source_path"), (String) body.get("target_path"));
        return Result.ok();
    }

    @PostMapping("/copy")
    public Result<Void> copy(@RequestBody Map<String, Object> body) {
        // Uses the same body shape and casting rules as move.
        resourceService.copy((String) body.get("source_path"), (String) body.get("target_path"));
        return Result.ok();
    }

    @PostMapping("/rename")
    public Result<Void> rename(@RequestBody Map<String, String> body) {
        // Takes the full old path but only the new name, not a new path.
        resourceService.rename(body.get("old_path"), body.get("new_name"));
        return Result.ok();
    }

    @PostMapping("/create-dir")
    public Result<Void> createDir(@RequestBody Map<String, String> body) {
        resourceService.createDirectory(body.get("parent_path"), body.get("dir_name"));
        return Result.ok();
    }

    /**
     * Reads path from the body and returns that directory's listing, the same data that list
     * returns.
     */
    @PostMapping("/export")
    public Result<List<FileInfoVO>> export(@RequestBody Map<String, Object> body) {
        // export 返回当前目录文件列表
        return Result.ok(resourceService.listDirectory((String) body.get("path")));
    }

    public ResourceController(final ResourceService resourceService) {
        this.resourceService = resourceService;
    }
}
