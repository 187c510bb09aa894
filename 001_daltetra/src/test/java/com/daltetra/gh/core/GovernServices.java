package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;

import com.codahale.metrics.MetricFilter;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.BuiltinsLoader;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.gh.testsupport.GovernTestEnv;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.test.util.AopTestUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The server's services as GHSpring registers them for the server (registerServerServices, with
 * the aspects on), in this JVM, on a DIP_HOME and database prepared by the command line (init-db,
 * users alice (admin) and bob, one admin API key). Used where the licence gate stops a request:
 * the tests call the code that the job runs after the gate.
 */
final class GovernServices implements AutoCloseable {
    final GovernTestEnv env;
    final AnnotationConfigWebApplicationContext ctx;
    final String adminKey;

    /** What the server's ControllersProxySupport turns on for the services: the aspects. */
    @Configuration
    @EnableAspectJAutoProxy
    static class Aspects {
    }

    /** Points the platform's data and install folders at the test's DIP_HOME and the checkout. */
    private static class Home extends DKUApp {
        static void use(String home, String install) {
            setBaseFolder(home, install);
        }
    }

    GovernServices() throws Exception {
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        check(env.dku("add-user", "-password", "secret", "bob"));
        adminKey = env.addAdminApiKey();

        Home.use(env.home.toString(), new File(".").getAbsolutePath());
        System.setProperty("DIP_HOME", env.home.toString());
        // what bin/governserver gives the server through its environment
        String python = System.getenv("DKUPYTHONBIN");
        if (python == null || python.isEmpty()) {
            python = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(dir -> new File(dir, "python3"))
                    .filter(File::canExecute).map(File::getAbsolutePath).findFirst().orElse("python3");
        }
        System.setProperty("DKUPYTHONBIN", python);
        System.setProperty("PYTHONPATH", new File("001_daltetra/src/main/python").getAbsolutePath());
        System.setProperty("DKU_GOVERNSERVER_PORT", String.valueOf(env.port));

        BuiltinsLoader.load(); // as the server's main does: the JSON adapters of API keys and groups
        // one server context per process: metrics that an earlier context of this JVM registered go with it
        DSSMetrics.registry().removeMatching(MetricFilter.ALL);
        ctx = new AnnotationConfigWebApplicationContext();
        GHSpring.registerServerServices(ctx);
        ctx.register(Aspects.class);
        ctx.refresh();
    }

    <T> T bean(Class<T> type) {
        return ctx.getBean(type);
    }

    /** A user's context as the UI login makes it. */
    AuthCtx user(String login) throws Exception {
        try (Transaction t = bean(TransactionService.class).beginRead()) {
            return GHAuthCtx.forUserLogin(bean(UsersDAO.class).getOrNullUnsafe(login));
        }
    }

    /** The context of the admin API key, as the public API makes it from the key. */
    AuthCtx adminKeyCtx() throws Exception {
        try (Transaction t = bean(TransactionService.class).beginRead()) {
            PublicAPIKey key = bean(PublicAPIKeysService.class).getKey(adminKey);
            if (key == null) throw new AssertionError("admin key not found: " + adminKey + " in " + JSON.json(bean(PublicAPIKeysService.class).listGlobalAPIKeys()));
            return GHAuthCtx.forAPIKey(key);
        }
    }

    /** Runs a service call inside a Govern action, as the controllers' aspect attaches one. */
    <T> T action(ActionType type, AuthCtx authCtx, Callable<T> call) throws Exception {
        try (GovernActionContext.ContextContainer c = GovernActionContext.attachNewContext(type, authCtx)) {
            return call.call();
        }
    }

    /** Runs data-service calls in a write transaction of a Govern action. */
    <T> T tx(ActionType type, AuthCtx authCtx, Callable<T> call) throws Exception {
        return action(type, authCtx, () -> {
            try (ITransactionScope tx = bean(ITransactionHandler.class).openNewWriteTransaction()) {
                T r = call.call();
                tx.commit();
                return r;
            }
        });
    }

    /**
     * Runs a private step of a service (what its public method runs after the licence check) in a
     * write transaction of a Govern action, as the public method would.
     */
    @SuppressWarnings("unchecked")
    <T> T step(ActionType type, AuthCtx authCtx, Object service, String method, Object... args) throws Exception {
        Object target = AopTestUtils.getUltimateTargetObject(service);
        Method m = Arrays.stream(target.getClass().getDeclaredMethods())
                .filter(x -> x.getName().equals(method) && x.getParameterCount() == args.length).findFirst()
                .orElseThrow(() -> new NoSuchMethodException(method));
        m.setAccessible(true);
        return tx(type, authCtx, () -> {
            try {
                return (T) m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ex ? ex : e;
            }
        });
    }

    @Override
    public void close() throws Exception {
        try {
            ctx.close();
        } finally {
            DSSMetrics.registry().removeMatching(MetricFilter.ALL);
            Stream.of("DKUPYTHONBIN", "PYTHONPATH", "DKU_GOVERNSERVER_PORT", "DIP_HOME").forEach(System::clearProperty);
            env.close();
        }
    }
}
