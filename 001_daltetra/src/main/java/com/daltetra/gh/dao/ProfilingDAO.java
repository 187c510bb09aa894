/*
 * Declares a Spring service that specializes the generic profiling DAO to a local, otherwise empty
 * settings subclass, handing that subclass's class object to the base constructor.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.dao.DkuProfilingDAO;
import com.daltetra.j2ts.annotations.UIModel;

import org.springframework.stereotype.Service;

@Service
public class ProfilingDAO extends DkuProfilingDAO<ProfilingDAO.ProfilerSettings> {

    public ProfilingDAO() {
        super(ProfilerSettings.class);
    }

    @UIModel
    public static class ProfilerSettings extends DkuProfilingDAO.DkuProfilerSettings {}

}
