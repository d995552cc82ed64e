package ${package}.dto;

${imports}import lombok.Data;

/**
 * ${functionName}新增/修改参数
 */
@Data
public class ${ClassName}CreateDTO {
${fields}}
