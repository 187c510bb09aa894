// Stand-in for the platform's description of slow backend code: thread, stack, call and transaction.
package com.daltetra.dip.server.services;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.SlowCodeReporter;

import java.util.ArrayList;
import java.util.List;

public class SlowBackendCodeContext implements SlowCodeReporter.SlowCodeContext {
    public String threadName;
    public String callPath;
    public String user;
    public String transaction;
    public List<String> stack = new ArrayList<>();

    /** Captures the current thread's state, with the transaction attached to it */
    public static SlowBackendCodeContext capture(TransactionRef t) {
        SlowBackendCodeContext ret = new SlowBackendCodeContext();
        Thread thread = Thread.currentThread();
        ret.threadName = thread.getName();
        AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
        if (acd != null) {
            ret.callPath = acd.callPath;
            ret.user = acd.authIdentifier;
        }
        ret.transaction = t == null ? null : t.toString();
        StackTraceElement[] st = thread.getStackTrace();
        // Skip getStackTrace and capture themselves
        for (int i = 2; i < st.length; i++) {
            ret.stack.add(st[i].toString());
        }
        return ret;
    }

    @Override
    public String describe() {
        return "thread=" + threadName + " call=" + callPath + " user=" + user + " transaction=" + transaction
                + (stack.isEmpty() ? "" : "\n\tat " + String.join("\n\tat ", stack));
    }
}
