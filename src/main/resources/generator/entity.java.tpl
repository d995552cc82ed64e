package ${package}.entity;

${imports}import lombok.Data;

/**
 * ${functionName}实体
 */
@Data
@TableName("${tableName}")
public class ${ClassName}Entity {
${fields}}
