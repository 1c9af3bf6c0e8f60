package io.gitee.open.nw.captcha;

import com.anji.captcha.model.common.Const;
import com.anji.captcha.service.CaptchaService;
import com.anji.captcha.service.impl.CaptchaServiceFactory;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 验证码服务，数据保存在项目的CacheClient中（缓存类型 cache）
 */
@Import(CaptchaCacheServiceImpl.class)
public class CaptchaConfig {

    @Bean
    public CaptchaService captchaService(CaptchaCacheServiceImpl captchaCacheService, CaptchaProperty captchaProperty) {
        // The factory finds the cache service by its type when the service is made.
        CaptchaServiceFactory.cacheService.put(captchaCacheService.type(), captchaCacheService);
        Properties config = new Properties();
        config.put(Const.CAPTCHA_TYPE, "default");
        config.put(Const.CAPTCHA_CACHETYPE, captchaCacheService.type());
        config.put(Const.CAPTCHA_WATER_MARK, captchaProperty.getWaterMark());
        // The click word's font: the one that the captcha jar ships under /fonts/.
        config.put(Const.CAPTCHA_FONT_TYPE, "WenQuanZhengHei.ttf");
        return CaptchaServiceFactory.getInstance(config);
    }
}
