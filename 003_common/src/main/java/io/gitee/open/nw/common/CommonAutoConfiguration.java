/*
 * Imports SpringContext into any Spring context that loads this configuration class.
 */
package io.gitee.open.nw.common;

import io.gitee.open.nw.common.component.SpringContext;

import org.springframework.context.annotation.Import;

@Import({SpringContext.class})
public class CommonAutoConfiguration {
}
