// Stand-in for the platform's advice answering a missing required request body as a malformed request.
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@ControllerAdvice
public class EmptyRequiredRequestBodyAdvice extends RequestBodyAdviceAdapter {

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return methodParameter.hasParameterAnnotation(RequestBody.class);
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        RequestBody rb = parameter.getParameterAnnotation(RequestBody.class);
        if (body == null && rb != null && rb.required()) {
            throw new DKUControllerBase.MalformedRequestException("Missing request body"
                    + (parameter.getParameterName() != null ? " (" + parameter.getParameterName() + ")" : ""));
        }
        return body;
    }
}
