package ${package}.dto;

${imports}import lombok.Data;

/**
 * ${functionName}视图对象
 */
@Data
public class ${ClassName}VO {
${fields}}
