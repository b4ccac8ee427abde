package com.syratec.foundation;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.asyncwebclient.F9WebClient;
import com.syratec.foundation.httpclient.HttpService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * Utility to obtain the spring app context, or from the context access
 * spring beans to invoke service methods.
 */
@Configuration
public class SccAppContextUtil implements ApplicationContextAware {
    private static Logger logger = LoggerFactory.getLogger(SccAppContextUtil.class);
    /**
     * Holds the context set by Spring; every static lookup below dereferences it, so any call made
     * before Spring invokes setApplicationContext fails with a NullPointerException.
     */
    private static ApplicationContext ctx;

    /**
     * Uses spring app context aware, this makes the context available
     * to its clients for app context retrieval. This injected app
     * context is assigned to a singleton object defined here.
     * Used in a static context.
     *
     * @param appContext spring app context instance
     * @throws BeansException any bean exception
     */
    @Override
    public void setApplicationContext(ApplicationContext appContext) throws BeansException {
        logger.info("Setting SCC foundation application context...");
        // Assigning a static field from an instance callback means the most recently refreshed
        // context wins if more than one context creates this configuration.
        ctx = appContext;
    }

    /**
     * Gets application context
     *
     * @return the app context managed by spring
     */
    public static ApplicationContext getApplicationContext() {
        return ctx;
    }

    /**
     * Gets a bean per bean name (id) in a type safe manner.
     *
     * @param beanName the identifier of the bean
     * @param beanClass class meta data for class of bean
     * @return the bean instance
     * @throws BeansException can't get service bean instance
     */
    public static <T> T getService(String beanName, Class<T> beanClass) throws BeansException {
        // Throws a BeansException if no bean has this name or the bean is not assignable to the
        // class.
        return ctx.getBean(beanName, beanClass);
    }

    /**
     * Gets a bean instance per class type.
     *
     * @param beanClass class meta data for class of bean
     * @return the bean instance
     * @throws BeansException can't get service bean instance
     */
    public static <T> T getService(Class<T> beanClass) throws BeansException {
        // Throws a BeansException if zero, or more than one, bean of this type is registered.
        return ctx.getBean(beanClass);
    }

    /**
     * This is an asynchronous HTTP web client usable by only
     * foundation type clients. The web client endpoints are
     * called with Mono based responses.
     *
     * @return the webclient instance, ready to use by clients
     */
    public static F9WebClient getWebClientService() {
        return getService(F9WebClient.class);
    }

    /**
     * This is an HTTP based web service client usable by only
     * foundation type clients.
     *
     * @return the http service instance, ready to use by clients
     */
    public static HttpService getHttpService() {
        // Looked up by name, so the bean must be registered as "httpService".
        return getService("httpService", HttpService.class);
    }

    /**
     * This is an IDBAccessService type shared by foundation and other
     * clients across SCC. The service is looked up by its bean name.
     * The db access service instance may be further used to read and
     * write to database schemas.
     *
     * @return the db access service instance, ready for database operations
     * @throws BeansException can't get service bean instance
     */
    public static IDBAccessService getDBAccessService() throws BeansException {
        // Looked up by name, so a second IDBAccessService bean under another name does not make
        // this ambiguous.
        return getService("sccDBAccessService", IDBAccessService.class);
    }

    /**
     * Common database configuration library.
     *
     * @return db configuration instance
     * @throws BeansException can't get service bean instance
     */
    public static DBAccessConfig getDBConfig() throws BeansException {
        return getService(DBAccessConfig.class);
    }

    /**
     * The app config service that can be used to get meta data for
     * caches, such as cache expiration intervals.
     *
     * @return app config service instance
     * @throws BeansException can't get service bean instance
     */
    public static SccAppConfigService getAppConfigService() throws BeansException {
        return getService("sccAppConfigService", SccAppConfigService.class);
    }

    /**
     * Not a Spring bean; it comes from the class's own getInstance, so it is available even before
     * the context is set.
     */
    public static SccTenantInfoManager getSccTenantInfoManager() {
        return SccTenantInfoManager.getInstance();
    }
}
