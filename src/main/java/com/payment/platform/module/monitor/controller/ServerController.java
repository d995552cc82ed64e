/*
 * Serves one read-only endpoint, GET /monitor/server/info, which returns the ServerInfoVO from
 * ServerService wrapped in Result; the service is injected through the constructor and kept in a
 * final field.
 */
package com.payment.platform.module.monitor.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.monitor.dto.ServerInfoVO;
import com.payment.platform.module.monitor.service.ServerService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monitor/server")
public class ServerController {

    private final ServerService serverService;

    @GetMapping("/info")
    public Result<ServerInfoVO> info() {
        return Result.ok(serverService.getInfo());
    }

    public ServerController(final ServerService serverService) {
        this.serverService = serverService;
    }
}
