/*
 * Exposes menu administration over HTTP under /system/menu. It covers a filtered tree listing,
 * detail, create, update, batch delete and batch status change. Each handler delegates to
 * MenuService and wraps the return value in Result.ok. Exceptions thrown by the service are not
 * caught here.
 */
package com.payment.platform.module.system.menu.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.menu.dto.MenuCreateDTO;
import com.payment.platform.module.system.menu.dto.MenuUpdateDTO;
import com.payment.platform.module.system.menu.dto.MenuVO;
import com.payment.platform.module.system.menu.service.MenuService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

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
@RequestMapping("/system/menu")
@RequiredArgsConstructor
public class MenuController {
  private final MenuService menuService;

  @GetMapping("/tree")
  public Result<List<MenuVO>> tree(
      @RequestParam(required = false) String name,
      @RequestParam(required = false) String status) {
    return Result.ok(menuService.getMenuTree(name, status));
  }

  @GetMapping("/detail/{id}")
  public Result<MenuVO> detail(@PathVariable Long id) {
    return Result.ok(menuService.getMenuDetail(id));
  }

  /**
   * Only create applies bean validation to its body; update accepts its body as sent.
   */
  @PostMapping("/create")
  public Result<MenuVO> create(@Valid @RequestBody MenuCreateDTO dto) {
    return Result.ok(menuService.createMenu(dto));
  }

  @PutMapping("/update/{id}")
  public Result<MenuVO> update(@PathVariable Long id, @RequestBody MenuUpdateDTO dto) {
    // The path id overrides any id in the body and is also passed to the service as a separate
    // argument.
    dto.setId(id);
    return Result.ok(menuService.updateMenu(id, dto));
  }

  @DeleteMapping("/delete")
  public Result<Void> delete(@RequestBody List<Long> ids) {
    menuService.deleteMenus(ids);
    return Result.ok();
  }

  @PatchMapping("/available/setting")
  public Result<Void> batchStatus(@RequestBody Map<String, Object> body) {
    // Expects a body like {"ids": [1, "2"], "status": "0"}. Each id is turned into a string and
    // parsed, so numbers and numeric strings both work: [1, "2"] becomes [1L, 2L]. A missing ids
    // key, a non-numeric entry or a non-string status throws before the service is called.
    @SuppressWarnings("unchecked")
    var ids =
        ((List<Object>) body.get("ids")).stream().map(Object::toString).map(Long::valueOf).toList();
    var status = (String) body.get("status");
    menuService.batchSetMenuStatus(ids, status);
    return Result.ok();
  }
}
