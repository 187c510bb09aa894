/*
 * Boots the server process. main configures the application and logging, checks the home directory
 * and required environment variables, and builds a servlet context holding a Spring dispatcher
 * servlet. It then starts an embedded Jetty server on the configured port and blocks until the
 * server stops. ControllersProxySupport is the Spring MVC configuration registered into that
 * context: it declares the aspect, advice and multipart beans and sets up JSON body conversion,
 * JSON as the default content type, trailing-slash matching and JSON request-parameter conversion.
 * Startup failures inside the try are logged, written to error.json in the home directory, and end
 * the process with status 1.
 */
package com.daltetra.gh;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.server.controllers.EmptyRequiredRequestBodyAdvice;
import com.daltetra.dip.server.controllers.RequestParamJsonConverter;
import com.daltetra.dip.server.controllers.RequestResponseBodyJsonConverter;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MainUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import com.daltetra.gh.core.context.GovernActionContextAspect;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.CorsFilter;
import com.daltetra.gh.server.controllers.CallTracingAspect;
import com.daltetra.gh.server.controllers.DKUDispatcherServlet;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

public class GovernServerMain {
    /**
     * Captured when the class is initialized, before main runs.
     */
    public static final long BACKEND_STARTUP_TIME = System.currentTimeMillis();
    static {
        // Runs during class initialization; System.setProperty throws NullPointerException for a
        // null value, so the class fails to load when DIP_HOME is unset.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
    }
    private static Logger logger = Logger.getLogger("dku");

    @Configuration
    @EnableAspectJAutoProxy
    public static class ControllersProxySupport extends WebMvcConfigurationSupport {
        @Bean("callTracingAspect") // named as the GHSpring-registered aspects, so each aspect exists (and applies) once
        public CallTracingAspect tracer() {
            logger.info("Hello Daltetra Govern, keeper of the light!");
            return new CallTracingAspect();
        }

        @Bean("auditedCallAspect")
        public AuditedCallAspect auditer() {
            return new AuditedCallAspect();
        }
        
        @Bean
        public EmptyRequiredRequestBodyAdvice emptyRequiredRequestBodyAdvice() {
            return new EmptyRequiredRequestBodyAdvice();
        }

        @Bean("governActionContextAspect")
        public GovernActionContextAspect transactionAspect() {
            return new GovernActionContextAspect();
        }
        
        @Override
        public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
            // Listed ahead of the defaults, so the JSON converter is tried before the standard
            // converters. Once this method adds a converter, Spring no longer registers its
            // defaults on its own, which is why addDefaultHttpMessageConverters is called
            // explicitly.
            converters.add(new RequestResponseBodyJsonConverter());
            addDefaultHttpMessageConverters(converters);
        }
        
        @Override
        public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
            configurer.defaultContentType(MediaType.APPLICATION_JSON);
        }
        
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
        }
        
        @Override
        public void configurePathMatch(PathMatchConfigurer configurer) {
            // A request to /path/ then also matches a handler mapped to /path.
            configurer.setUseTrailingSlashMatch(true);
        }
        
        @Override
        public FormattingConversionService mvcConversionService() {
            // Passing false skips the default formatters, so only the default converters plus the
            // JSON parameter converter apply.
            DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService(false);
            conversionService.addConverter(new RequestParamJsonConverter());
            return conversionService;
        }

        @Bean
        public MultipartResolver multipartResolver() {
            return new DkuStandardServletMultipartResolver();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        // Sets the base folder from DIP_HOME and DKUINSTALLDIR, and does nothing if either
        // variable is missing.
        ApplicationConfigurator.autoconfigure();
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.GOVERN);
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.GOVERN);
        BuiltinsLoader.load();
        final long init = System.currentTimeMillis();
        File errFile = null;
        File homeDir = new File(System.getenv("DIP_HOME"));
        // This check runs before the try block, so a missing home directory propagates out of main
        // instead of producing error.json.
        if (!homeDir.isDirectory()) {
            throw new IllegalAccessException("Home dir does not exist: " + homeDir.getAbsolutePath());
        }
        // A leftover error.json is removed; if deletion fails, the failure is only logged and
        // startup continues.
        errFile = new File(homeDir, "error.json");
        if (errFile.exists()) {
            if (!errFile.delete()) {
                logger.error("Can't delete pre-existing error file: " + errFile.getAbsolutePath());
            }
        }
        try {
            // avoid noise in logs by disabling logs of class loading
            Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader").setLevel(Level.INFO);
            // Both variables are checked inside the try, so their absence is written to error.json
            // and ends the process with status 1.
            if (System.getenv("DKU_GOVERNSERVER_PORT") == null)
                throw new IllegalArgumentException("Missing DKU_GOVERNSERVER_PORT environment variable");
            if (System.getenv("DKUINSTALLDIR") == null)
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            // A parse failure here is caught below like any other startup error.
            JSON.parseFile(ApplicationConfigurator.getFile("config/general-settings.json"), JsonObject.class); // check general-settings.json validity early
            MainLoggingConfigurator.configureLimits();
            MainUtils.printHello("governserver");
            final String servletContextName = "/dip";
            logger.info("Creating the servlet context");
            ServletContextHandler servletContextHandler = ServletUtils.createServletContext(100000000, servletContextName);
            // CORS filtering applies only to paths under /publicapi/ within the /dip context.
            servletContextHandler.addFilter(CorsFilter.class, "/publicapi/*", null);
            logger.info("Creating the webapp context");
            AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
            // Registration only records the classes; the beans are created when refresh runs
            // below.
            GHSpring.registerServerServices(appContext);
            GHSpring.registerServerControllers(appContext);
            appContext.register(ControllersProxySupport.class);
            logger.info("Creating the dispatcher servlet");
            ServletHolder dispatcherServlet = new ServletHolder(new DKUDispatcherServlet(appContext));

            ServletHolder.Registration registration = dispatcherServlet.getRegistration();
            // A load-on-startup value of 1 makes the servlet initialize when the context starts,
            // not on its first request.
            registration.setLoadOnStartup(1);
            ServletUtils.addMultiPartElementConfig(dispatcherServlet, new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1000000);

            servletContextHandler.addServlet(dispatcherServlet, "/");

            // refresh builds the registered singletons, so the servlet context is attached before
            // it runs.
            appContext.setServletContext(servletContextHandler.getServletContext());
            logger.info("Loading the webapp");
            appContext.refresh();
            // Added after refresh, so it applies only to beans created afterwards, not to the
            // singletons already built during refresh.
            appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());

            final long servicesReady = System.currentTimeMillis();
            // init is taken after logging setup and builtins loading, so this figure covers the
            // time from the environment checks through context refresh.
            logger.info("Services ready after "+(servicesReady - init) + "ms");
    
            GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            DKUApp.setSecurityFlags(settings.security.hideErrorStacks, settings.security.secureCookies, settings.security.sameSiteNoneCookies);
        
            DSSMetrics.registerJVMMetrics();
            DSSMetrics.startJMXReporter();
            
            // parseInt throws NumberFormatException for a non-numeric value, which the catch below
            // handles like any other startup error.
            Integer backendPort = Integer.parseInt(System.getenv("DKU_GOVERNSERVER_PORT"));
            logger.info("Starting on port " + backendPort);
            Server server = new Server(backendPort);

            // With openEarly off, Jetty opens the connectors only after the handlers have started,
            // so no connection is accepted before the servlet context is ready.
            server.setOpenEarly(false);
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
            ServerConnector connector = new ServerConnector(server, http);
            connector.setIdleTimeout(-1); // no idle timeout
            // The Server(int) constructor already created its own connector on this port;
            // setConnectors below replaces it with this configured one.
            connector.setPort(backendPort);
            server.setConnectors(new ServerConnector[] {connector});
            
            JettyUtils.addHandlers(server, servletContextHandler);
            logger.info("Loaded the servlet");

            server.start();
            
            final long serverStarted = System.currentTimeMillis();
            logger.info("Server started after "+(serverStarted - servicesReady) + "ms");
            // join blocks main until the server stops, which keeps the process alive while it
            // serves requests.
            server.join();
        }  catch (Exception e) {
            logger.error("Server start failed", e);
            try {
                // errFile is always set at this point, because the home check before the try
                // either passed or threw; if serialization itself fails, that failure is logged
                // and the exit below still happens.
                JSON.prettyToFile(new SerializedError(e, true), errFile);
            } catch (Throwable t) {
                logger.error("Can't serialize error", t);
            }
            // A nonzero status marks the failed start to whatever launched the process.
            System.exit(1);
        }
    }
}
