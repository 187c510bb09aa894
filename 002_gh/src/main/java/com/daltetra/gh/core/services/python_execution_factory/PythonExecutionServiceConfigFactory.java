/*
 * Chooses which IPythonExecutionService implementation Spring exposes, then checks that choice
 * once all singletons exist. Both the bean method and the check call
 * getCorrectPythonExecutionService, which reads the stored internal settings. A database imported
 * from a diagnosis gets the no-op service, and anything else gets the full one.
 */
package com.daltetra.gh.core.services.python_execution_factory;

import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.PythonExecutionService;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PythonExecutionServiceConfigFactory implements SmartInitializingSingleton {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private IGovernConfigurationDAO governConfigurationDAO;

    @Bean
    public IPythonExecutionService pythonExecutionService() throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // The service is instantiated by reflection, so the chosen class needs a no-argument
        // constructor; the settings are read at the moment this bean is created.
        return getCorrectPythonExecutionService().getDeclaredConstructor().newInstance();
    }

    @NotNull
    public Class<? extends IPythonExecutionService> getCorrectPythonExecutionService() throws IOException {
        // Missing settings fall through to the full service, and a stored object of another type
        // would fail this cast.
        DkuInternalSettingsGovernConfiguration defaultParams = (DkuInternalSettingsGovernConfiguration) governConfigurationDAO.getOrNull("dku-internal-settings");
        if (null != defaultParams && defaultParams.databaseImportedFromDiagnosis) {
            return PythonExecutionNoOpService.class;
        } else {
            return PythonExecutionService.class;
        }
    }


    @Override
    public void afterSingletonsInstantiated() throws BeansException {
        try {
            // Re-reads the settings and throws BeanDefinitionStoreException if the bean already
            // made is not of the class the settings now call for, for example a no-op bean while
            // the diagnosis flag reads false.
            assertSingletonBeanClass(IPythonExecutionService.class, getCorrectPythonExecutionService());
        } catch (IOException e) {
            // This callback cannot throw a checked exception, so a failed settings read is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private <T> void assertSingletonBeanClass(Class<T> interfaceType, Class<? extends T> requiredImplementationType) {
        // isAssignableFrom below also accepts subclasses of the required type.
        Class<?> actualType = ctx.getBean(IPythonExecutionService.class).getClass();
        if (!requiredImplementationType.isAssignableFrom(actualType)) {
            throw new BeanDefinitionStoreException("Bean for interface " + interfaceType.getName()
                    + " must be "
                    + requiredImplementationType.getName()
                    + ", but got: " + actualType.getName());
        }
    }

}
