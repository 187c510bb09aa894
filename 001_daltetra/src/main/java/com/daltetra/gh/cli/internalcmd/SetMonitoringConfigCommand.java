/*
 * Fills in the Graphite monitoring settings once, from the collectd section of install.ini. It
 * autoconfigures the application and starts a small Spring context that holds SpringUtils, the
 * transaction service and the general settings DAO, then opens a write transaction. When a
 * Graphite server URL is already set, the settings are left untouched. Otherwise it derives the
 * URL, metric prefix and reporting delay, then saves and commits them.
 */
package com.daltetra.gh.cli.internalcmd;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.gh.cli.DKU;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SetMonitoringConfigCommand extends CLICommandWithInvalidateCommonFilesCache {

	@Override
	public String usageString() {
		return "dkugovern __set-monitoring-config";
	}

	@Override
	public String description() {
		return "Populates the graphite settings with values extracted from install.ini";
	}

	@Override
	public Options opts() {
		Options opts = new Options();
		DKU.addGlobalOptions(opts);
		return opts;
	}

	@Override
	public int execute(String[] args) throws Exception {
		parseAndMiniSetup(args, "__set-monitoring-config", false);
		Logger.getLogger("org.springframework").setLevel(Level.WARN);
		ApplicationConfigurator.autoconfigure();
		
		try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext() ) {
			appContext.register(SpringUtils.class);
			appContext.register(DKUTransactionService.class);
			appContext.register(GeneralSettingsDAO.class);

			appContext.refresh();
			
			try (DKUTransactionService ts = new DKUTransactionService();
					RWTransaction rwt = ts.beginWriteAsDSS()) {
				
				GeneralSettingsDAO.GeneralSettings settings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();

				// Do nothing if the monitoring is already set up
				if (StringUtils.isNotBlank(settings.graphiteServerUrl)) {
					// Returning here closes the transaction and the context without any commit.
					return 0;
				}
				
				// Otherwise extract the monitoring settings from install.ini file (if available)
				String graphiteServer = ApplicationConfigurator.getIniValue("collectd", "graphite_server");
				String prefix = ApplicationConfigurator.getIniValue( "collectd", "prefix");
				// The interval defaults to 300 and is raised to at least 60. Integer division by
				// 60 gives the reporting delay, so 300 gives 5, 150 gives 2, and 30 is raised to
				// 60 and gives 1.
				int interval = 300;
				String intervalAsString = ApplicationConfigurator.getIniValue("collectd", "interval");
				if (null != intervalAsString) {
					interval = Integer.parseInt(intervalAsString);
					interval = interval < 60 ? 60 : interval;
				}
				
				settings.graphiteServerUrl = graphiteServer;
				// The suffix is appended to whatever prefix install.ini supplies, so a prefix of
				// dss yields dss.governserver.
				settings.graphiteMetricPrefix = prefix + ".governserver.";
				settings.graphiteReportingDelay = (interval / 60);

				SpringUtils.getBean(GeneralSettingsDAO.class).save(settings);
				rwt.commit("CLI: Enabled Monitoring integration (from command-line)");
			}
		}
		return 0;
	}

	@Override
	protected boolean warnIfCacheInvalidationFails() {
		return false;
	}
}
