/*
 * Enables Feign clients found under packages matching com.*.*.feign, only when Feign is on the
 * classpath. It supplies a request interceptor, a Micrometer capability and the
 * FeignSpringMvcContract, which reads the client interface annotations.
 */
package io.gitee.open.nw.common.config;

import feign.Capability;
import feign.Feign;
import feign.micrometer.MicrometerCapability;

import io.gitee.open.nw.common.component.feign.FeignRequestInterceptor;
import io.gitee.open.nw.common.component.feign.FeignSpringMvcContract;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * feign配置
 */
@Configuration
@EnableFeignClients(basePackages = {"com.*.*.feign"})
@ConditionalOnClass(Feign.class)
public class FeignConfig {

	/**
	 * 远程调用的请求拦截器
	 */
	@Bean
	public FeignRequestInterceptor feignRequestInterceptor() {
		return new FeignRequestInterceptor();
	}

	@Bean
	public Capability capability() {
		// MicrometerCapability records metrics for Feign calls.
		return new MicrometerCapability();
	}

	@Bean
	public FeignSpringMvcContract customContract() {
		return new FeignSpringMvcContract();
	}

}
