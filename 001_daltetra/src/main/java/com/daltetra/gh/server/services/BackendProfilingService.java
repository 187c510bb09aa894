/*
 * Binds the shared profiling service to this product's ProfilerSettings type as a Spring service,
 * adding no behavior.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.server.services.DkuBackendProfilingService;
import com.daltetra.gh.dao.ProfilingDAO;

import org.springframework.stereotype.Service;

@Service
public class BackendProfilingService extends DkuBackendProfilingService<ProfilingDAO.ProfilerSettings> {
}
