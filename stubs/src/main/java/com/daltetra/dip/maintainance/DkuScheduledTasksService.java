// Stand-in for the platform's scheduled tasks service: a Quartz scheduler running the cron jobs its subclass registers.
package com.daltetra.dip.maintainance;

import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * At startup, creates an in-memory Quartz scheduler, lets the subclass add its jobs
 * (initScheduledTasks, addCron) and starts it. Jobs are created by Quartz with their no-arg
 * constructor.
 */
public abstract class DkuScheduledTasksService {
    /** State of one scheduled job, as shown to administrators */
    public static class ScheduledTaskState {
        public String jobGroup;
        public String jobName;
        public String description;
        public String cronExpression;
        public Date previousFireTime;
        public Date nextFireTime;
        public boolean running;
    }

    public static class SchedulerState {
        public boolean started;
        public List<ScheduledTaskState> tasks = new ArrayList<>();
    }

    private Scheduler scheduler;

    /** Human-readable description of a job */
    protected abstract String describe(String group, String name);

    /** Adds the jobs with addCron */
    protected abstract void initScheduledTasks() throws IOException, SchedulerException;

    @PostConstruct
    public void start() throws IOException, SchedulerException {
        Properties props = new Properties();
        props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "dku-scheduler-" + System.identityHashCode(this));
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.threadPool.threadCount", "2");
        props.setProperty("org.quartz.threadPool.threadNamePrefix", "dku-scheduled-task");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        initScheduledTasks();
        scheduler.start();
        logger.info("Scheduler started with " + scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size() + " tasks");
    }

    @PreDestroy
    public void stop() throws SchedulerException {
        if (scheduler != null) {
            scheduler.shutdown(false);
            scheduler = null;
        }
    }

    /** Schedules the job with a Quartz cron expression (seconds first); a blank expression disables it */
    protected void addCron(Class<? extends Job> jobClass, String group, String name, String cronExpression) throws SchedulerException {
        if (cronExpression == null || cronExpression.isBlank()) {
            logger.info("Task " + group + "." + name + " has no schedule, not adding it");
            return;
        }
        JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name, group).withDescription(describe(group, name))
                .storeDurably().build();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(name, group).forJob(job)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing()).build();
        scheduler.scheduleJob(job, trigger);
        logger.info("Scheduled task " + group + "." + name + " with '" + cronExpression + "'");
    }

    public SchedulerState getSchedulerState() throws SchedulerException {
        SchedulerState ret = new SchedulerState();
        if (scheduler == null) {
            return ret;
        }
        ret.started = scheduler.isStarted() && !scheduler.isShutdown();
        List<JobKey> running = new ArrayList<>();
        for (JobExecutionContext c : scheduler.getCurrentlyExecutingJobs()) {
            running.add(c.getJobDetail().getKey());
        }
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            ScheduledTaskState s = new ScheduledTaskState();
            s.jobGroup = key.getGroup();
            s.jobName = key.getName();
            s.description = describe(key.getGroup(), key.getName());
            s.running = running.contains(key);
            for (Trigger t : scheduler.getTriggersOfJob(key)) {
                if (t instanceof CronTrigger ct) {
                    s.cronExpression = ct.getCronExpression();
                }
                s.previousFireTime = t.getPreviousFireTime();
                s.nextFireTime = t.getNextFireTime();
            }
            ret.tasks.add(s);
        }
        ret.tasks.sort((a, b) -> (a.jobGroup + "." + a.jobName).compareTo(b.jobGroup + "." + b.jobName));
        return ret;
    }

    /** Runs the job now, in addition to its schedule */
    public void fireNow(String jobGroup, String jobName) throws SchedulerException {
        JobKey key = JobKey.jobKey(jobName, jobGroup);
        if (scheduler == null || !scheduler.checkExists(key)) {
            throw new IllegalArgumentException("No such scheduled task: " + jobGroup + "." + jobName);
        }
        logger.info("Firing task " + key + " on demand");
        scheduler.triggerJob(key);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.scheduler");
}
