/*
 * Carries one generated file as its path and content text, with Lombok accessors plus empty and
 * all-fields constructors.
 */
package com.payment.platform.module.generator.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GenCodeResultDTO {

    @Schema(description = "文件路径")
    private String filePath;

    @Schema(description = "文件内容")
    private String fileContent;

}
