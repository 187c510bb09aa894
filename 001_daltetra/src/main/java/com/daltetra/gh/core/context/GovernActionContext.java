package com.daltetra.gh.core.context;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.ActionType;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Provides context information during a Govern action: which action type is in progress, who invokes it
 * and when the action and its current write transaction started.
 * <p>
 * Context is generally initialized by the {@link GovernActionContextAspect}, but can also be manually initialized.
 * </p>
 * <p>
 * Context is stored in a {@link ThreadLocal}, so it is not necessary to inject it or pass it from method to method;
 * it is propagated automatically during any in-thread action.
 * </p>
 */
public class GovernActionContext {
    /**
     * One context per thread; code on another thread does not see it unless it is attached there
     * explicitly.
     */
    private static final ThreadLocal<ContextContainer> currentContext = new ThreadLocal<>();

    /**
     * Attach a <b>new</b> context.
     *
     * @param actionType The type of action to attach to the new context
     * @return The newly attached context container. Should be closed once the action is done.
     * @throws IllegalStateException if the context already exists. You should instead use {@link #attachReuseCurrentContextOrCreateIfNone}.
     */
    public static ContextContainer attachNewContext(ActionType actionType, @Nullable AuthCtx authCtx) {
        ContextContainer context = new ContextContainer(actionType, authCtx);
        return attachContext(context);
    }

    /**
     * Attach a previously existing context.
     *
     * @return The container that was passed
     * @throws IllegalStateException if the context already exists. You should first remove the current context using {@link #removeContext()}
     */
    public static ContextContainer attachContext(ContextContainer context) {
        if (currentContext.get() != null) {
            throw new IllegalStateException("Context already exists");
        }
        currentContext.set(context);
        return context;
    }

    /**
     * Reuse the current context (increasing its nesting level), or create a new one if it doesn't exist.
     *
     * @param actionType The type of action to attach to the new context
     * @return The context container. Should be closed once the action is done.
     */
    public static ContextContainer attachReuseCurrentContextOrCreateIfNone(ActionType actionType, @Nullable AuthCtx authCtx) {
        ContextContainer context = currentContext.get();
        if (context != null) {
            // Each reuse must be matched by one close, or the context is never removed from the
            // thread.
            context.nestedLevel++;
            return context;
        }
        return attachNewContext(actionType, authCtx);
    }

    /**
     * Whether there is a context already attached.
     */
    public static boolean hasContext() {
        ContextContainer context = currentContext.get();
        return context != null;
    }

    /**
     * Access and return the existing context.
     *
     * @throws IllegalStateException If no context exists.
     */
    public static ContextContainer getContext() {
        ContextContainer context = currentContext.get();
        if (context == null) {
            throw new IllegalStateException("Context has not been created");
        }
        return context;
    }

    /**
     * Remove the context from memory.
     *
     * @throws IllegalStateException If no context exists.
     */
    public static ContextContainer removeContext() {
        ContextContainer context = currentContext.get();
        if (context == null) {
            throw new IllegalStateException("Context has not been created");
        }
        currentContext.remove();
        return context;
    }

    /**
     * Clean-up a context if all nested operations have unwound.
     */
    public static void cleanupContext() {
        ContextContainer context = currentContext.get();
        // With nesting, e.g. attach (1), reuse (2), close (1), close (0), only the last close
        // removes the context.
        if (context != null && context.nestedLevel <= 0) {
            // Remove the context only if we are back where we started (i.e. no more nested contexts).
            currentContext.remove();
        }
    }

    /**
     * Return the current context's auth context identifier.
     */
    @Nullable
    public static String getAuthCtxIdentifier() {
        // An auth context whose source is NONE is reported as null, like a missing one. Throws if
        // no context is attached.
        return Optional.ofNullable(getContext().authCtx)
                .map(authCtx -> authCtx.getAuthSource() == AuthCtx.AuthSource.NONE ? null : authCtx)
                .map(AuthCtx::getIdentifier)
                .orElse(null);
    }

    /**
     * Container for the actual {@link GovernActionContext} data.
     */
    public static class ContextContainer implements AutoCloseable {
        public final ActionType actionType;
        @Nullable
        public final AuthCtx authCtx;
        public final OffsetDateTime actionStart;
        /**
         * Left null here; callers fill it in once the action has an id.
         */
        public Long actionId;
        /**
         * Null when no write transaction is running; the aspect sets and clears it.
         */
        public OffsetDateTime transactionStart;
        /**
         * Starts at 1 for the attach that created it; close decrements and cleanup removes the
         * context at zero or below.
         */
        private long nestedLevel = 1;

        private ContextContainer(ActionType actionType, @Nullable AuthCtx authCtx) {
            this.actionType = Objects.requireNonNull(actionType, "actionType cannot be null");
            this.authCtx = authCtx;
            this.actionStart = OffsetDateTime.now();
        }

        @Override
        public void close() {
            nestedLevel--;
            GovernActionContext.cleanupContext();
        }
    }
}
