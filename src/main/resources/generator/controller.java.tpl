package ${package}.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import ${package}.dto.${ClassName}CreateDTO;
import ${package}.dto.${ClassName}VO;
import ${package}.service.${ClassName}Service;

import jakarta.validation.Valid;

${imports}import lombok.RequiredArgsConstructor;

${formatImport}import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ${functionName} REST 控制器
 */
@RestController
@RequestMapping("${requestPath}")
@RequiredArgsConstructor
public class ${ClassName}Controller {

    private final ${ClassName}Service ${className}Service;

    /**
     * 列表分页查询
     */
    @GetMapping("/list")
    public Result<PageResult<${ClassName}VO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize${controllerParams}) {
        return Result.ok(${className}Service.getPage(pageNo, pageSize${queryArgs}));
    }

    /**
     * 获取详情
     */
    @GetMapping("/detail/{id}")
    public Result<${ClassName}VO> detail(@PathVariable ${pkType} id) {
        return Result.ok(${className}Service.getDetail(id));
    }

    /**
     * 创建
     */
    @PostMapping("/create")
    public Result<${ClassName}VO> create(@Valid @RequestBody ${ClassName}CreateDTO dto) {
        return Result.ok(${className}Service.create(dto));
    }

    /**
     * 更新
     */
    @PutMapping("/update/{id}")
    public Result<${ClassName}VO> update(@PathVariable ${pkType} id, @Valid @RequestBody ${ClassName}CreateDTO dto) {
        return Result.ok(${className}Service.update(id, dto));
    }

    /**
     * 批量删除
     */
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<${pkType}> ids) {
        ${className}Service.delete(ids);
        return Result.ok();
    }
}
