/*
 * Sends one templated SMS per call through the Aliyun dysmsapi client and reports the outcome as a
 * boolean instead of throwing. Credentials, sign name, endpoint and protocol come from
 * aliyun.sms.* properties. The client is built on the first send, guarded by double-checked
 * locking on the volatile field, so concurrent first sends create only one instance. Client
 * creation errors, network errors and non-OK codes are all logged and return false.
 */
package com.payment.platform.core.sms;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信发送器（aliyun.sms.*）
 *
 * <p>基于阿里云短信 SDK（dysmsapi 2017-05-25）发送模板短信；endpoint 与 protocol 可配置，
 * 开发与测试环境指向 stubs/ 中的短信替身服务。
 */
@Slf4j
@Component
public class AliyunSmsSender {

    /**
     * Blank defaults let the application start without credentials; missing values show up only
     * when a send runs, as a call that returns false.
     */
    @Value("${aliyun.sms.access-key-id:}")
    private String accessKeyId;

    @Value("${aliyun.sms.access-key-secret:}")
    private String accessKeySecret;

    @Value("${aliyun.sms.sign-name:}")
    private String signName;

    @Value("${aliyun.sms.endpoint:dysmsapi.aliyuncs.com}")
    private String endpoint;

    @Value("${aliyun.sms.protocol:https}")
    private String protocol;

    /** SDK 客户端，首次发送时创建 */
    private volatile Client client;

    /**
     * 发送模板短信
     *
     * @param mobile            手机号
     * @param templateCode      短信模板编码
     * @param templateParamJson 模板参数（JSON）
     * @return true=发送成功（返回码 OK）
     */
    public boolean send(String mobile, String templateCode, String templateParamJson) {
        try {
            SendSmsRequest request = new SendSmsRequest()
                    .setPhoneNumbers(mobile)
                    .setSignName(signName)
                    .setTemplateCode(templateCode)
                    .setTemplateParam(templateParamJson);
            SendSmsResponse response = getClient().sendSms(request);
            // Success requires both a body and the code OK. A missing body counts as a failure and
            // is logged with a null code and message.
            if (response.getBody() != null && "OK".equals(response.getBody().getCode())) {
                log.info("短信发送成功: mobile={}, template={}, bizId={}",
                        mobile, templateCode, response.getBody().getBizId());
                return true;
            }
            log.warn("短信发送失败: mobile={}, template={}, code={}, message={}", mobile, templateCode,
                    response.getBody() != null ? response.getBody().getCode() : null,
                    response.getBody() != null ? response.getBody().getMessage() : null);
            return false;
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace.
            log.error("短信发送异常: mobile={}, template={}, error={}", mobile, templateCode, e.getMessage());
            return false;
        }
    }

    /**
     * The properties are read once, when the client is first built, so later changes do not affect
     * an existing client.
     */
    private Client getClient() throws Exception {
        if (client == null) {
            synchronized (this) {
                // The second null check inside the lock lets a thread that waited while another
                // thread built the client reuse it. volatile makes the finished client visible to
                // threads that skip the lock.
                if (client == null) {
                    // The connect timeout of 5000 ms and read timeout of 10000 ms limit how long a
                    // send can block its caller.
                    Config config = new Config()
                            .setAccessKeyId(accessKeyId)
                            .setAccessKeySecret(accessKeySecret)
                            .setEndpoint(endpoint)
                            .setProtocol(protocol)
                            .setConnectTimeout(5000)
                            .setReadTimeout(10000);
                    client = new Client(config);
                }
            }
        }
        return client;
    }
}
