/*
 * Pulls the captcha configuration and property beans into the Spring context.
 */
package io.gitee.open.nw.captcha;

import org.springframework.context.annotation.Import;

@Import({CaptchaConfig.class, CaptchaProperty.class})
public class CaptchaAutoConfiguration {

}
