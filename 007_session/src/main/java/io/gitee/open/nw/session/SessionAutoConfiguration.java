package io.gitee.open.nw.session;

import org.springframework.context.annotation.Import;

/**
 * Each imported config checks its own conditions: HttpConfig serves servlet apps and WebConfig
 * reactive ones, or neither applies.
 */
@Import({HttpConfig.class,WebConfig.class})
public class SessionAutoConfiguration {

}
