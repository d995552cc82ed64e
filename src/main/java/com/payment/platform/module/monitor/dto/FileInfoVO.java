package com.payment.platform.module.monitor.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 资源文件信息视图对象
 */
@Data
public class FileInfoVO {

    /** 文件名 */
    private String fileName;

    /** 相对上传根目录的路径 */
    private String filePath;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件大小（展示用） */
    private String fileSizeDisplay;

    /** 是否为目录 */
    private Boolean isDirectory;

    /** 最后修改时间 */
    private LocalDateTime lastModified;

    /** 是否为隐藏文件 */
    private Boolean isHidden;

    /** 访问地址 */
    private String fileUrl;
}
