package com.syratec.foundation;

import java.util.Collections;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Gives the application's own Spring settings under the prefix "scc", such as
 * scc.profile_cache.expiration_interval.
 */
@Service("sccAppConfigService")
public class SccAppConfigService {

    private static final String PREFIX = "scc";

    private final Environment environment;

    public SccAppConfigService(Environment environment) {
        this.environment = environment;
    }

    /**
     * Reads the settings as they are now.
     *
     * @return the settings under the prefix, empty when there are none
     */
    public SccAppConfig getAppSettings() {
        return new SccAppConfig(Binder.get(environment)
                .bind(PREFIX, Bindable.mapOf(String.class, Object.class))
                .orElse(Collections.emptyMap()));
    }
}
