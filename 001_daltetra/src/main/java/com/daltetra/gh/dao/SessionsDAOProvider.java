/*
 * Spring configuration that picks the session store from the dku.sessions.storage parameter: only
 * the exact value memory gives the in-memory store, and any other value, including the default
 * disk, gives the file-based one.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.utils.Params;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionsDAOProvider {
    @Bean
    public SessionsDAO sessionsDAO() throws IOException {
        Params p = ApplicationConfigurator.getParams();
        if (p.getParam("dku.sessions.storage", "disk").equals("memory")) {
            return new InMemorySessionsDAO();
        } else {
            return new FileBasedSessionsDAO();
        }
    }
}
