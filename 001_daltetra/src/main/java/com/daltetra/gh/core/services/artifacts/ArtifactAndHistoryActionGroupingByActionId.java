/*
 * Lazily turns a stream of history action entries into a stream of per-action groups, each holding
 * consecutive entries that share an actionId. The private constructor captures the input's
 * spliterator, and stream() wraps it in a sequential spliterator whose tryAdvance pulls input
 * entries until one group is complete. A group closes either when the action id changes or when
 * its counted entries reach maxEntriesPerAction. The remaining entries of a just-emitted action
 * are then skipped, which caps each action. An optional predicate drops entries before grouping.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

public class ArtifactAndHistoryActionGroupingByActionId {

    /**
     * Taking the spliterator is a terminal operation on the input stream, so the input is consumed
     * only through this object and cannot be reused.
     */
    private final Spliterator<ArtifactAndHistoryActionEntry> inputSpliterator;
    private final int maxEntriesPerAction;
    @Nullable
    private final Predicate<ArtifactAndHistoryActionEntry> prefilterPredicate;

    private ArtifactAndHistoryActionGroupingByActionId(Stream<ArtifactAndHistoryActionEntry> inputStream,
                                                       int maxEntriesPerAction,
                                                       @Nullable Predicate<ArtifactAndHistoryActionEntry> prefilterPredicate) {
        this.inputSpliterator = inputStream.spliterator();
        // A cap of zero or less is raised to 1, so a group always keeps at least one counted
        // entry.
        this.maxEntriesPerAction = Math.max(maxEntriesPerAction, 1);
        this.prefilterPredicate = prefilterPredicate;
    }

    public static Stream<ArtifactPartialHistoryActionGroupedByAction> groupedByActionIdAndCappedToMaxEntriesPerAction(Stream<ArtifactAndHistoryActionEntry> inputStream,
                                                                                                                      int maxEntriesPerAction) {
        return new ArtifactAndHistoryActionGroupingByActionId(inputStream, maxEntriesPerAction, null).stream();
    }

    public static Stream<ArtifactPartialHistoryActionGroupedByAction> groupedByActionIdAndCappedToMaxEntriesPerAction(Stream<ArtifactAndHistoryActionEntry> inputStream,
                                                                                                                      int maxEntriesPerAction,
                                                                                                                      Predicate<ArtifactAndHistoryActionEntry> prefilterPredicate) {
        return new ArtifactAndHistoryActionGroupingByActionId(inputStream, maxEntriesPerAction, prefilterPredicate).stream();
    }

    private Stream<ArtifactPartialHistoryActionGroupedByAction> stream() {
        return StreamSupport.stream(new Spliterator<ArtifactPartialHistoryActionGroupedByAction>() {

            // entryToEmit holds a closed group waiting to be handed out, and current is the group
            // being filled. lastEmittedActionId lets the leftover entries of an action already
            // emitted at its cap be skipped.
            ArtifactPartialHistoryActionGroupedByAction entryToEmit;
            ArtifactPartialHistoryActionGroupedByAction current;
            int currentEstimatedNbEntriesPerAction = 0;
            long lastEmittedActionId = -1;

            @Override
            public boolean tryAdvance(Consumer<? super ArtifactPartialHistoryActionGroupedByAction> groupedByActionConsumer) {
                boolean inputSpliteratorHasValue;
                // Pulls entries until a group is ready or input runs out. With a cap of 2 and
                // action ids 1,1,1,2, the second entry fills group 1, which is emitted at once. On
                // the next call the third entry is skipped as already emitted, entry 2 opens a new
                // group, and that group is emitted when input ends.
                do {
                    inputSpliteratorHasValue = inputSpliterator.tryAdvance(actionEntry -> {
                        // Only the last emitted id is remembered, so this skip works only when
                        // entries of one action arrive contiguously.
                        if (lastEmittedActionId == actionEntry.actionId) {
                            return;
                        }
                        if (prefilterPredicate != null && !prefilterPredicate.test(actionEntry)) {
                            return;
                        }

                        // A change of action id closes the previous group. If that group was
                        // already emitted at its cap, current is null and nothing new becomes
                        // ready.
                        if (current == null || current.actionId != actionEntry.actionId) {
                            entryToEmit = current;
                            current = new ArtifactPartialHistoryActionGroupedByAction(actionEntry.actionId);
                            currentEstimatedNbEntriesPerAction = 0;
                        }
                        // Entries flagged isForeignRevisionsOnly are kept but not counted, so a
                        // group can hold more entries than the cap. Once the count reaches the
                        // cap, further entries of that action are dropped.
                        if (currentEstimatedNbEntriesPerAction < maxEntriesPerAction) {
                            current.actionEntries.add(actionEntry);

                            if (!actionEntry.isForeignRevisionsOnly) {
                                currentEstimatedNbEntriesPerAction++;
                            }
                        }

                        // The group is emitted as soon as the cap is reached, without waiting for
                        // the next action id, unless a closed group is already waiting to be emitted.
                        if (entryToEmit == null && currentEstimatedNbEntriesPerAction >= maxEntriesPerAction) {
                            entryToEmit = current;
                            current = null;
                        }
                    });
                } while (inputSpliteratorHasValue && entryToEmit == null);

                // A closed group goes out first; the group still being filled is flushed only
                // after the input is exhausted.
                if (entryToEmit != null) {
                    groupedByActionConsumer.accept(entryToEmit);
                    lastEmittedActionId = entryToEmit.actionId;
                    entryToEmit = null;
                } else if (!inputSpliteratorHasValue && current != null) {
                    groupedByActionConsumer.accept(current);
                    lastEmittedActionId = current.actionId;
                    current = null;
                    currentEstimatedNbEntriesPerAction = 0;
                }

                return inputSpliteratorHasValue;
            }

            @Override
            public Spliterator<ArtifactPartialHistoryActionGroupedByAction> trySplit() {
                // Returning null means the stream is never split, since grouping depends on seeing
                // the entries in order.
                return null;
            }

            @Override
            public long estimateSize() {
                return Integer.MAX_VALUE;
            }

            @Override
            public int characteristics() {
                return ORDERED | DISTINCT;
            }
        }, false);
    }

    /**
     * Holds one action's entries in input order; equals and hashCode compare the action id and the
     * entry list by value.
     */
    public static class ArtifactPartialHistoryActionGroupedByAction {
        public final long actionId;
        public final List<ArtifactAndHistoryActionEntry> actionEntries = new ArrayList<>();

        public ArtifactPartialHistoryActionGroupedByAction(long actionId) {
            this.actionId = actionId;
        }

        /**
         * Builds a group prefilled with the given entries, with no cap applied.
         */
        public ArtifactPartialHistoryActionGroupedByAction(long actionId, ArtifactAndHistoryActionEntry ... actionEntries) {
            this.actionId = actionId;
            this.actionEntries.addAll(Arrays.asList(actionEntries));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ArtifactPartialHistoryActionGroupedByAction that = (ArtifactPartialHistoryActionGroupedByAction) o;
            return actionId == that.actionId &&
                    Objects.equals(actionEntries, that.actionEntries);
        }

        @Override
        public int hashCode() {
            return Objects.hash(actionId, actionEntries);
        }
    }
}
