/*
 * Wires the Spring web application into the servlet container at startup. A root context gets the
 * shared root configuration and server services. A child dispatcher context gets controllers and
 * uses the root context as its parent. Listeners, three request filters and the dispatcher servlet
 * are then added to the servlet context.
 */
package com.daltetra.gh;

import com.daltetra.dip.DkuBackendInitializer;
import com.daltetra.dip.server.CountWriterFilter;
import com.daltetra.dip.server.EarlyCallTimingStartFilter;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.gh.server.ApplicationStarter;
import com.daltetra.gh.server.controllers.DKUDispatcherServlet;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.util.EnumSet;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class GHBackendInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        AnnotationConfigWebApplicationContext rootContext = new AnnotationConfigWebApplicationContext();
        rootContext.register(RootContextConfiguration.class);

        GHSpring.registerServerServices(rootContext);

        AnnotationConfigWebApplicationContext dispatcherContext = new AnnotationConfigWebApplicationContext();
        // With the root context as parent, controllers can resolve root beans, but root beans
        // cannot see dispatcher beans.
        dispatcherContext.setParent(rootContext);
        dispatcherContext.register(DispatcherServletConfiguration.class);

        GHSpring.registerServerControllers(dispatcherContext);

        // Listeners are notified in the order they are added, so the root context is refreshed
        // before ApplicationStarter runs.
        servletContext.addListener(new ContextLoaderListener(rootContext));

        servletContext.addListener(new ApplicationStarter());

        FilterRegistration.Dynamic f;
        // With isMatchAfter false, these mappings run ahead of any mappings declared in the
        // deployment descriptor. They apply to direct requests only, not forwards or includes.
        f = servletContext.addFilter("EarlyCallTimingStartFilter", EarlyCallTimingStartFilter.class);
        f.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        f = servletContext.addFilter("CountWriterFilter", CountWriterFilter.class);
        f.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        // DelegatingFilterProxy hands each request to a bean named after this filter, found in the
        // root web context, and only for /publicapi paths.
        f = servletContext.addFilter("CorsFilter", DelegatingFilterProxy.class);
        f.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/publicapi/*");

        ServletRegistration.Dynamic servletConfig = servletContext.addServlet("dispatcher", new DKUDispatcherServlet(dispatcherContext));
        // Creates the servlet at deployment rather than on the first request.
        servletConfig.setLoadOnStartup(1);
        servletConfig.addMapping("/");
        // Multipart uploads use a tmp folder under the application base folder, and the limit
        // 1_000_000 is passed to ServletUtils.
        servletConfig.setMultipartConfig(ServletUtils.getMultipartConfigElement(new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1_000_000));
    }

    /**
     * Enabling AspectJ auto-proxying lets aspects apply to beans in the root context.
     */
    @Configuration
    @Import({DkuBackendInitializer.RootContextConfiguration.class})
    @EnableAspectJAutoProxy
    public static class RootContextConfiguration {
    }

    @DkuBackendInitializer.NotInRootContext
    @Configuration
    @Import({ DkuBackendInitializer.DispatcherServletConfiguration.class })
    public static class DispatcherServletConfiguration {
    }
}
