/*
 * Runs a job's Groovy code block. The text is compiled anew on each call and its top-level
 * statements run once. Then its handler, either a method or a closure assigned to handler, is
 * invoked with the job arguments. plain converts the result so that GStrings inside maps and
 * collections become strings. Any failure is logged with the job id and rethrown as a
 * RuntimeException.
 */
package com.payment.platform.core.scheduler;

import groovy.lang.Binding;
import groovy.lang.GString;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GroovyScriptEngine {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptEngine.class);

    private final Map<String, Script> scriptCache = new ConcurrentHashMap<>();

    /** 执行 Groovy 脚本（每次重新编译） */
    public Object execute(String jobId, String codeBlock, Object... args) {
        if (codeBlock == null || codeBlock.isBlank()) {
            return null;
        }

        try {
            GroovyShell shell = new GroovyShell(new Binding());
            Script script = shell.parse(codeBlock);

            // A fresh Binding carries args as a script variable. An undeclared assignment such as
            // handler = { ... } made during run() lands in this binding, which the later check
            // reads.
            Binding binding = new Binding();
            binding.setVariable("args", args);
            script.setBinding(binding);

            // 执行脚本
            script.run();

            // 调用 handler（def handler(...) 方法或 handler = { ... } 闭包）并返回其结果
            if (!binding.hasVariable("handler") && script.getMetaClass().respondsTo(script, "handler").isEmpty()) {
                throw new IllegalArgumentException("脚本必须定义 handler 函数");
            }
            // The missing-handler IllegalArgumentException above is caught below and surfaces
            // wrapped in a RuntimeException.
            Object result = script.invokeMethod("handler", args);

            log.info("Groovy 脚本执行成功: jobId={}", jobId);
            return plain(result);

        } catch (Exception e) {
            log.error("Groovy 脚本执行失败: jobId={}, error={}", jobId, e.getMessage());
            throw new RuntimeException("任务执行失败: " + e.getMessage(), e);
        }
    }

    /** GString（含 Map、集合中嵌套的）转为字符串，结果才能按文本输出为 JSON */
    private static Object plain(Object value) {
        // Map keys and values are converted recursively with their order kept; any Collection,
        // sets included, comes back as a list.
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(plain(k), plain(v)));
            return copy;
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(GroovyScriptEngine::plain).toList();
        }
        return value instanceof GString ? value.toString() : value;
    }

    /** 清除脚本缓存 */
    public void clearCache() {
        scriptCache.clear();
    }
}
