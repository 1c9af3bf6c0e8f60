/*
 * Resolves controller arguments from a JSON request body for handler methods marked with BodyApi.
 * supportsParameter checks the method annotation, not the parameter, so every parameter of such a
 * method goes through resolveArgument. There the body is read as UTF-8 and rejected if it is not
 * JSON. A java.lang type is taken from the body by the parameter's name, and any other type is
 * bound from the whole body.
 */
package io.gitee.open.nw.common.component.resolver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.open.nw.common.anotation.BodyApi;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;
import io.gitee.open.nw.common.util.BeanUtil;
import io.gitee.open.nw.common.util.StringUtil;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.core.MethodParameter;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * json解析器:解析json到pojo
 */
public class BodyApiResolver implements CustomArgumentResolvers {


	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.hasMethodAnnotation(BodyApi.class);
	}

	@Override
	public Object resolveArgument(@NonNull MethodParameter parameter, ModelAndViewContainer mavContainer,
								  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {

		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		assert request != null;

		Class<?> parameterType = parameter.getParameterType();
		String parameterName = parameter.getParameterName();
		ServletInputStream inputStream = request.getInputStream();
		String bodyValue = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		// A body that fails the JSON check ends the request with a PARAM_ERROR business exception
		// before any binding.
		if (!StringUtil.isJson(bodyValue)) {
			throw new BizException(ResultEnum.PARAM_ERROR, "json格式有误");
		}

		if (BeanUtil.isLangPackage(parameterType)) {
			// base basic-type parameter
			JSONObject jsonObject = JSON.parseObject(bodyValue);
			Object value = jsonObject.get(parameterName);
			// A missing key yields null, and a value already of the parameter type is returned as
			// is.
			if (value == null || parameterType.isInstance(value)) {
				return value;
			} else {
				// Otherwise the type's static valueOf(String) converts the text form. For example,
				// body {"id":5} for a Long id gives an Integer 5, so Long.valueOf("5") returns 5L.
				// A type without such a method throws NoSuchMethodException.
				Method valueOf = parameterType.getMethod("valueOf", String.class);
				String strValue = jsonObject.getString(parameterName);
				return valueOf.invoke(null, strValue);
			}
		} else {
			// pojo parameter
			return JSON.parseObject(bodyValue, parameterType);
		}
	}


}
