package io.gitee.open.nw.session;

import org.springframework.context.annotation.Import;

/**
 * Each imported config checks its own class conditions, so one, both or neither apply.
 */
@Import({HttpConfig.class,WebConfig.class})
public class SessionAutoConfiguration {

}
