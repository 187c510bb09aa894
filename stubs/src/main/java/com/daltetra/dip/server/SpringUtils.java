// Stand-in for the platform's Spring helper: static access to the application context's beans.
package com.daltetra.dip.server;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Registered as a bean in every context (server and CLI); the last context that creates it
 * becomes the one reachable through the static methods.
 */
public class SpringUtils implements ApplicationContextAware {
    private static volatile SpringUtils instance;

    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
        instance = this;
    }

    /** The current instance, or null before a context holding SpringUtils has been refreshed */
    public static SpringUtils getInstance() {
        return instance;
    }

    public static <T> T getBean(Class<T> clazz) {
        SpringUtils si = instance;
        if (si == null) {
            throw new IllegalStateException("Spring context is not initialized, cannot get bean " + clazz.getName());
        }
        return si.context.getBean(clazz);
    }

    public ApplicationContext getContext() {
        return context;
    }

    public boolean hasBean(Class<?> clazz) {
        try {
            context.getBean(clazz);
            return true;
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
    }

    /** Injects the @Autowired fields of an object that Spring did not create */
    public void autowire(Object bean) {
        context.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    /** Registers an already built object as a singleton bean of the given type */
    public <T> void registerSingletonBean(Class<T> clazz, T bean) {
        beanFactory().registerSingleton(clazz.getName(), bean);
    }

    /** Creates a bean of this class (dependencies injected, init methods run) and registers it */
    public <T> T registerAndAutowire(Class<T> clazz) {
        T bean = beanFactory().createBean(clazz);
        beanFactory().registerSingleton(clazz.getName(), bean);
        return bean;
    }

    private ConfigurableListableBeanFactory beanFactory() {
        if (context instanceof ConfigurableApplicationContext cac) {
            return cac.getBeanFactory();
        }
        AutowireCapableBeanFactory f = context.getAutowireCapableBeanFactory();
        if (f instanceof ConfigurableListableBeanFactory clbf) {
            return clbf;
        }
        throw new IllegalStateException("Cannot register beans in this context");
    }
}
