/*
 * Keeps the ApplicationContext in a static field when Spring calls setApplicationContext, so code
 * outside beans can fetch beans; until that call the field is null and getBean throws
 * NullPointerException.
 */
package io.gitee.open.nw.common.component;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 静态获取Spring容器中的Bean
 */
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
