/*
 * Servlet context listener that prints the DIP_HOME environment variable to standard output when
 * the web application starts, then runs ApplicationConfigurator.autoconfigure; shutdown does
 * nothing.
 */
package com.daltetra.gh.server;

import com.daltetra.gh.ApplicationConfigurator;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

public class ApplicationStarter implements ServletContextListener {

    public void contextInitialized(ServletContextEvent arg0) {
        System.out.println("[+] Daltetra Govern starting up (DIP_HOME=" + System.getenv("DIP_HOME") + ")");

        ApplicationConfigurator.autoconfigure();
    }


    public void contextDestroyed(ServletContextEvent arg0) {
    }
}
