/*
 * Stores reflected events received over pub-sub in two JSON files under caches. The persistent
 * file is only ever appended to here, while the volatile file is drained in small batches by
 * popBatchToSend. publish only broadcasts an event, and the subscriber registered in init is what
 * writes it to both files. Every file read and write runs under the instance monitor.
 */
package com.daltetra.gh.reports;

import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReflectedEventsService implements IReflectedEventsService {

    @Autowired
    private PubSubService pubSub;

    @PostConstruct
    public void init() {
        logger.debug("Init reflected events service");
        // Handler errors are logged here and not rethrown to the pub-sub caller.
        pubSub.subscribe("reflected-event", new DSSEventListener<ReflectedEventEvent>() {
            @Override
            public void on(ReflectedEventEvent evt) {
                try {
                    logger.info("handling reflected event " + evt.payload.message);
                    pushEventSync(evt.payload);
                } catch (Exception e) {
                    logger.warn("Failure while handling reflected event", e);
                }
            }
        });
        logger.debug("Done init reflected events service");
    }
    
    @UIModel
    static class ReportedEventsFile {
        public List<ReflectedEvent> events = new ArrayList<>();
    }

    /**
     * MAX_EVENTS caps each file; BATCH_SIZE is the most events one popBatchToSend call returns.
     */
    private static final int MAX_EVENTS = 200;
    private static final int BATCH_SIZE = 5;
    private final File persistentFile = ApplicationConfigurator.getFile("caches/reflected-events-p.json");
    private final File volatileFile = ApplicationConfigurator.getFile("caches/reflected-events-v.json");
    
    private ReportedEventsFile readData(boolean persistent) throws IOException {
        // The caller must hold this object's monitor, which is checked only when assertions are
        // enabled. A missing file gives an empty list instead of an error.
        assert Thread.holdsLock(this);
        File file = persistent ? persistentFile : volatileFile;
        if (file.isFile()) {
            return JSON.parseFile(file, ReportedEventsFile.class);
        } else {
            return new ReportedEventsFile();
        }
    }

    /**
     * With 7 queued events the first 5 are returned and 2 are written back; with 3 events all are
     * returned and an empty list is written. The shortened queue is saved before the batch is
     * returned.
     */
    public synchronized ReportedEventsFile popBatchToSend() throws IOException {
        ReportedEventsFile send = new ReportedEventsFile();
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettings();
        // Outside DEFAULT mode nothing is popped and the volatile file stays unchanged, so its
        // queue keeps filling up to MAX_EVENTS.
        if (gs.udrMode != UsageDataReporting.UsageDataReportingMode.DEFAULT) {
            logger.debug("UDR is disabled, not sending stored reflected events");
            return send;
        }

        ReportedEventsFile data = readData(false);
        if (data.events.size() > BATCH_SIZE) {
            send.events = data.events.subList(0, BATCH_SIZE);
            data.events = data.events.subList(BATCH_SIZE, data.events.size());
        } else {
            send.events = data.events;
            data.events = new ArrayList<>();
        }
        JSON.prettyToFile(data, volatileFile);

        return send;
    }

    public void publish(ReflectedEvent event) throws IOException {
        // No file is written here; the event is stored when the subscriber registered in init
        // receives it.
        ReflectedEventEvent ree = new ReflectedEventEvent(event);
        pubSub.publish(ree);
    }

    /**
     * persistent selects the file to read and f the file to write, and callers pass matching
     * pairs. The oldest events are dropped first: a file already holding 200 loses one entry and
     * holds 200 again after the add.
     */
    private void append(ReflectedEvent event, boolean persistent, File f) throws IOException {
        ReportedEventsFile data = readData(persistent);
        while (data.events.size() >= MAX_EVENTS) {
            logger.warn("Reflected events queue is full, dropping old event");
            data.events.remove(0);
        }
        logger.info("Adding event in " + f);
        data.events.add(event);
        logger.info("Flushing events DB file=" + f + " size=" + data.events.size());
        JSON.prettyToFile(data, f);
    }
    
    /**
     * Synchronized so readData's lock precondition holds and both read-modify-writes cannot
     * interleave with popBatchToSend. The persistent file is written first; if that write throws,
     * the volatile append is skipped.
     */
    private synchronized void pushEventSync(ReflectedEvent event) throws IOException {
        append(event, true, persistentFile);
        append(event, false, volatileFile);
    }
    
    private static final Logger logger = Logger.getLogger("dku.reports");
}
