// Stand-in for the platform's Spring web set-up pieces: root and dispatcher configurations, and a marker for child-only configurations.
package com.daltetra.dip;

import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.controllers.RequestParamJsonConverter;
import com.daltetra.dip.server.controllers.RequestResponseBodyJsonConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public class DkuBackendInitializer {
    /** Marks a configuration meant for the dispatcher (child) context only, never the root one. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NotInRootContext {
    }

    /** Root (services) context: nothing beyond what the application registers. */
    @Configuration
    public static class RootContextConfiguration {
    }

    /** Dispatcher context: Spring MVC with the JSON body/param converters and multipart support. */
    @NotInRootContext
    @Configuration
    public static class DispatcherServletConfiguration extends WebMvcConfigurationSupport {
        @Override
        public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
            converters.add(new RequestResponseBodyJsonConverter());
            addDefaultHttpMessageConverters(converters);
        }

        @Override
        public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
            configurer.defaultContentType(MediaType.APPLICATION_JSON);
        }

        @Override
        public void configurePathMatch(PathMatchConfigurer configurer) {
            configurer.setUseTrailingSlashMatch(true);
        }

        @Override
        public FormattingConversionService mvcConversionService() {
            DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService(false);
            conversionService.addConverter(new RequestParamJsonConverter());
            return conversionService;
        }

        @Bean
        public MultipartResolver multipartResolver() {
            return new DkuStandardServletMultipartResolver();
        }
    }
}
