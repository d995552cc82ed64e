/*
 * Manages files under a configurable upload directory: listing, uploading, downloading, deleting,
 * moving, copying, renaming and creating directories. Caller-supplied relative paths go through
 * resolveSafePath, which anchors them at the root from getResourceRoot (created on demand) and
 * rejects "..", NUL, escapes from the root and more than twenty name segments. Caller-supplied
 * names go through sanitizeFileName instead. buildFileInfo turns a path into a FileInfoVO with a
 * root-relative slash path and a /static/upload/ URL. Failures surface as BusinessException with
 * an HTTP-like code (400, 404 or 500).
 */
package com.payment.platform.module.monitor.service;

import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.module.monitor.dto.FileInfoVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ResourceService {

    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    /**
     * Defaults to static/upload; a relative value resolves against the process working directory
     * when getResourceRoot makes it absolute.
     */
    @Value("${file.upload-path:static/upload}")
    private String uploadPath;

    // 允许上传的文件扩展名（白名单）
    private static final Set<String> ALLOWED_EXTENSIONS = Set.of(
            ".gif", ".jpg", ".jpeg", ".png", ".ico", ".svg",
            ".webp", ".bmp",
            ".doc", ".docx", ".xls", ".xlsx",
            ".pdf", ".txt", ".csv", ".zip"
    );

    /**
     * Upload cap in bytes, 104,857,600 (100 MB), checked against MultipartFile.getSize before
     * anything is written.
     */
    private static final long MAX_UPLOAD_SIZE = 100 * 1024 * 1024;
    /**
     * Maximum number of name segments below the root that resolveSafePath accepts; a/b/c counts as
     * three.
     */
    private static final int MAX_PATH_DEPTH = 20;

    /**
     * Recomputed on every call, so the root is always the absolute, normalized form of uploadPath
     * and is created if missing; other methods compare paths against this value with startsWith
     * and equals.
     */
    private Path getResourceRoot() {
        Path root = Path.of(uploadPath).toAbsolutePath().normalize();
        try { Files.createDirectories(root); } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
        return root;
    }

    /**
     * 路径安全检查：阻止路径穿越攻击
     */
    private Path resolveSafePath(String relativePath) {
        Path root = getResourceRoot();
        // Null or empty maps to the root itself. Backslashes become slashes and leading slashes
        // are dropped, so /upload/a.png ends up as a.png relative to the root.
        String clean = relativePath == null || relativePath.isEmpty() ? "" : relativePath;
        clean = clean.replace("\\", "/").trim();
        while (clean.startsWith("/")) clean = clean.substring(1);
        // 如果以 "upload/" 开头，去掉它
        if (clean.startsWith("upload/")) clean = clean.substring(7);
        // 阻止 .. 穿越
        if (clean.contains("..") || clean.contains("\0")) {
            throw new BusinessException(400, "");
        }
        // Path.startsWith compares whole segments, so a root of /data/upload does not accept
        // /data/upload2 as inside it.
        Path resolved = root.resolve(clean).normalize().toAbsolutePath();
        if (!resolved.startsWith(root)) {
            throw new BusinessException(400, "访问路径不在允许范围内");
        }
        // 限制路径深度
        try {
            Path relative = root.relativize(resolved);
            // Example: a/b/c relativizes to three names; a depth above MAX_PATH_DEPTH is refused
            // with 400.
            if (relative.getNameCount() > MAX_PATH_DEPTH) {
                throw new BusinessException(400, "路径深度超过限制");
            }
        } catch (IllegalArgumentException e) {
            // relativize throws IllegalArgumentException when the two paths cannot be related;
            // that case is also reported as 400.
            throw new BusinessException(400, "");
        }
        return resolved;
    }

    /**
     * Returns null when the path is missing or its attributes cannot be read, so callers must
     * handle null; listDirectory filters such entries out.
     */
    private FileInfoVO buildFileInfo(Path path) {
        try {
            if (!Files.exists(path)) return null;
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            FileInfoVO vo = new FileInfoVO();
            vo.setFileName(path.getFileName().toString());
            // filePath is relative to the root with forward slashes on every platform, and fileUrl
            // below is that same path placed under /static/upload/.
            vo.setFilePath(getResourceRoot().relativize(path).toString().replace("\\", "/"));
            vo.setFileSize(attr.size());
            vo.setFileSizeDisplay(formatFileSize(attr.size()));
            vo.setIsDirectory(attr.isDirectory());
            // The modification time is converted to a local date-time in the JVM default zone.
            vo.setLastModified(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(attr.lastModifiedTime().toMillis()),
                    ZoneId.systemDefault()));
            vo.setIsHidden(Files.isHidden(path));
            vo.setFileUrl("/static/upload/" + vo.getFilePath());
            return vo;
        } catch (IOException e) {
            log.warn("获取文件信息失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A null or empty path lists the root. Hidden entries, and entries whose hidden flag cannot be
     * read, are dropped. Directories sort before files, then by file name ascending.
     */
    public List<FileInfoVO> listDirectory(String path) {
        Path dir = path == null || path.isEmpty() ? getResourceRoot() : resolveSafePath(path);
        if (!Files.exists(dir)) throw new BusinessException(404, "");
        if (!Files.isDirectory(dir)) throw new BusinessException(400, "路径不是目录");
        // Files.list is in try-with-resources because the stream holds an open directory handle.
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(p -> { try { return !Files.isHidden(p); } catch (IOException e) { return false; } })
                    .map(this::buildFileInfo)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(FileInfoVO::getIsDirectory).reversed()
                            .thenComparing(FileInfoVO::getFileName))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
    }

    /**
     * Checks run in this order: non-empty file, non-blank original name, extension whitelist,
     * size, then target directory. Nothing is written until all of them pass.
     */
    public FileInfoVO uploadFile(MultipartFile file, String targetPath) {
        if (file == null || file.isEmpty()) throw new BusinessException(400, "请选择要上传的文件");
        String originalName = file.getOriginalFilename();
        if (originalName == null || originalName.isBlank()) throw new BusinessException(400, "文件名不能为空");
        // 文件类型白名单校验
        String ext = "";
        int dotIdx = originalName.lastIndexOf('.');
        // The extension is taken from the last dot and lower-cased, so report.PDF gives .pdf. A
        // name with no dot gives the empty string, which is not whitelisted and is rejected.
        if (dotIdx >= 0) ext = originalName.substring(dotIdx).toLowerCase();
        if (!ALLOWED_EXTENSIONS.contains(ext)) {
            throw new BusinessException(400, "不允许上传此类型的文件: " + ext);
        }
        if (file.getSize() > MAX_UPLOAD_SIZE) {
            throw new BusinessException(400, "文件过大，最大支持 100MB");
        }
        // 文件名安全检查
        String safeName = sanitizeFileName(originalName);
        // The target directory is created if it is missing, so an upload can create new subfolders
        // inside the root.
        Path dir = targetPath == null || targetPath.isEmpty() ? getResourceRoot() : resolveSafePath(targetPath);
        try { Files.createDirectories(dir); } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
        Path dest = dir.resolve(safeName);
        // 文件名冲突处理
        if (Files.exists(dest)) {
            // On a clash a counter is appended before the extension: photo.png becomes
            // photo_1.png, then photo_2.png, until a free name is found.
            String baseName = safeName.contains(".") ? safeName.substring(0, safeName.lastIndexOf('.')) : safeName;
            int counter = 1;
            while (Files.exists(dest)) {
                dest = dir.resolve(baseName + "_" + counter + ext);
                counter++;
            }
        }
        // Files.copy without options throws if dest exists by the time it writes; that is reported
        // as 500.
        try (InputStream in = file.getInputStream()) { Files.copy(in, dest); } catch (IOException e) {
            throw new BusinessException(500, "文件写入失败: " + e.getMessage());
        }
        log.info("文件上传成功: {}", dest);
        // Can return null if the new file's attributes cannot be read.
        return buildFileInfo(dest);
    }

    /**
     * Returns the resolved path for the caller to stream. Only existing regular files pass;
     * directories give 400.
     */
    public Path downloadFile(String filePath) {
        Path path = resolveSafePath(filePath);
        if (!Files.exists(path)) throw new BusinessException(404, "");
        if (!Files.isRegularFile(path)) throw new BusinessException(400, "路径不是文件");
        return path;
    }

    /**
     * Paths are handled in list order, and the first failure stops the rest, so earlier entries
     * stay deleted. Missing paths are logged and skipped rather than failing.
     */
    public void delete(List<String> paths) {
        if (paths == null || paths.isEmpty()) throw new BusinessException(400, "删除路径不能为空");
        for (String p : paths) {
            Path target = resolveSafePath(p);
            // The comparison runs on normalized paths, so inputs such as "", "/" or "upload/" all
            // resolve to the root and are refused.
            if (target.equals(getResourceRoot())) throw new BusinessException(400, "不能删除上传根目录");
            if (!Files.exists(target)) { log.warn("路径不存在，跳过: {}", p); continue; }
            try {
                if (Files.isDirectory(target)) deleteRecursively(target);
                else Files.delete(target);
            } catch (IOException | UncheckedIOException e) {
                throw new BusinessException(500, ""  + p + ": " + e.getMessage());
            }
        }
    }

    /**
     * Reverse natural order puts each entry before its parent directory, so every directory is
     * empty when it is deleted. IOException is wrapped in UncheckedIOException to get out of the
     * lambda, and delete catches both kinds.
     */
    private void deleteRecursively(Path dir) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.delete(p); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }
    }

    /**
     * Both ends pass resolveSafePath. Missing parent directories of the destination are created
     * first, and an existing destination file is replaced.
     */
    public void move(String sourcePath, String targetPath) {
        Path src = resolveSafePath(sourcePath);
        Path dst = resolveSafePath(targetPath);
        if (!Files.exists(src)) throw new BusinessException(404, "源路径不存在");
        try {
            Files.createDirectories(dst.getParent());
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            log.info("", src, dst);
        } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
    }

    /**
     * Same path rules as move. Directories are copied recursively through copyDirectory; a single
     * file replaces any existing target.
     */
    public void copy(String sourcePath, String targetPath) {
        Path src = resolveSafePath(sourcePath);
        Path dst = resolveSafePath(targetPath);
        if (!Files.exists(src)) throw new BusinessException(404, "源路径不存在");
        try {
            Files.createDirectories(dst.getParent());
            if (Files.isDirectory(src)) copyDirectory(src, dst);
            else Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            log.info("", src, dst);
        } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
    }

    /**
     * Mirrors the tree by relativizing each visited path against src and resolving it against dst,
     * so src/x/y.txt lands at dst/x/y.txt. preVisitDirectory runs before a directory's contents,
     * so each target folder exists before its files are copied.
     */
    private void copyDirectory(Path src, Path dst) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(dst.resolve(src.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, dst.resolve(src.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * newName is a bare name, not a path. sanitizeFileName turns anything with a separator or ".."
     * into a generated file_ name, so the result resolves inside the entry's parent directory.
     * Unlike move, an existing target is refused with 400.
     */
    public void rename(String oldPath, String newName) {
        Path src = resolveSafePath(oldPath);
        if (!Files.exists(src)) throw new BusinessException(404, "文件或目录不存在");
        String safeName = sanitizeFileName(newName);
        Path dst = src.getParent().resolve(safeName).normalize().toAbsolutePath();
        if (!dst.startsWith(getResourceRoot())) throw new BusinessException(400, "目标路径不在允许范围内");
        if (Files.exists(dst)) throw new BusinessException(400, "目标名称已存在");
        try {
            Files.move(src, dst);
            log.info("", src, dst);
        } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
    }

    /**
     * The parent must already exist and be a directory. Only one level is created, because
     * Files.createDirectory does not make missing parents.
     */
    public void createDirectory(String parentPath, String dirName) {
        Path parent = parentPath == null || parentPath.isEmpty() ? getResourceRoot() : resolveSafePath(parentPath);
        if (!Files.exists(parent)) throw new BusinessException(404, "父目录不存在");
        if (!Files.isDirectory(parent)) throw new BusinessException(400, "父路径不是目录");
        String safeName = sanitizeFileName(dirName);
        Path newDir = parent.resolve(safeName).normalize().toAbsolutePath();
        if (!newDir.startsWith(getResourceRoot())) throw new BusinessException(400, "目标路径不在允许范围内");
        if (Files.exists(newDir)) throw new BusinessException(400, "");
        try {
            Files.createDirectory(newDir);
            log.info("创建目录成功: {}", newDir);
        } catch (IOException e) {
            throw new BusinessException(500, ""  + e.getMessage());
        }
    }

    /**
     * 文件名安全处理
     */
    private String sanitizeFileName(String fileName) {
        // Blank input, or input containing "..", a slash, a backslash or NUL, is replaced by file_
        // plus the current epoch milliseconds instead of being rejected.
        if (fileName == null || fileName.isBlank()) return "file_" + System.currentTimeMillis();
        // 阻止路径穿越
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\") || fileName.contains("\0")) {
            return "file_" + System.currentTimeMillis();
        }
        // 去掉路径分隔符，只保留文件名
        String name = Path.of(fileName).getFileName().toString();
        // Removes the characters <>:"|?* and ASCII control codes, then collapses runs of dots; for
        // example a.?.b becomes a..b and then a.b.
        name = name.replaceAll("[<>:\"|?*\\x00-\\x1F]", "");
        name = name.replaceAll("\\.{2,}", ".");
        // 去掉前导/尾随空格和点
        name = name.strip();
        while (name.startsWith(".")) name = name.substring(1);
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        // Stripping can leave nothing: ". " strips to ".", loses its leading dot and becomes
        // empty, so a generated name is returned.
        if (name.isBlank()) return "file_" + System.currentTimeMillis();
        return name;
    }

    /**
     * Uses 1024-based units with two decimals: 1536 gives 1.50 KB, and values of 1 GiB and above
     * are shown in GB.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
