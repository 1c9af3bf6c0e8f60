/*
 * Holds captcha settings bound under the nw.captcha prefix, with Lombok generating the accessors.
 */
package io.gitee.open.nw.captcha;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@ConfigurationProperties(prefix = "nw.captcha")
@Component
public class CaptchaProperty {
    /**
     * The default leaves the watermark empty when nw.captcha.watermark is unset.
     */
    @Value("${nw.captcha.watermark:}")
    private String waterMark;
}
