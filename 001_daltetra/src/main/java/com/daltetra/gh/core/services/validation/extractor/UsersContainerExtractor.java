/*
 * Stream collector that folds UsersContainer items into a single UsersContainersExtraction. Each
 * container accepts a visitor that calls the extraction's add overload for its concrete kind:
 * user, group, global API key or role. Partial results from parallel streams are merged with
 * addAll. The accumulated extraction is returned unchanged as the final result.
 */
package com.daltetra.gh.core.services.validation.extractor;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class UsersContainerExtractor implements Collector<UsersContainer, UsersContainersExtraction, UsersContainersExtraction> {

    @Override
    public Supplier<UsersContainersExtraction> supplier() {
        return () -> new UsersContainersExtraction();
    }

    @Override
    public BiConsumer<UsersContainersExtraction, UsersContainer> accumulator() {
        // Wraps the same mutable accumulator in a fresh visitor for each element, and double
        // dispatch through accept selects the matching add overload.
        return (extraction, usersContainer) -> usersContainer.accept(new CollectToExtraction(extraction));
    }

    @Override
    public BinaryOperator<UsersContainersExtraction> combiner() {
        // The value that addAll returns becomes the merged result, so it must be the extraction
        // that holds both parts.
        return UsersContainersExtraction::addAll;
    }

    @Override
    public Function<UsersContainersExtraction, UsersContainersExtraction> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // UNORDERED lets the stream ignore encounter order. IDENTITY_FINISH lets it skip the
        // finisher and use the accumulator as the result.
        return Sets.immutableEnumSet(Characteristics.UNORDERED, Characteristics.IDENTITY_FINISH);
    }

    /**
     * Visitor bound to one extraction that forwards each concrete container type to the matching
     * add call.
     */
    private static class CollectToExtraction implements IUsersContainerVisitor {

        private final UsersContainersExtraction extraction;

        private CollectToExtraction(final UsersContainersExtraction extraction) {
            this.extraction = extraction;
        }

        @Override
        public void visit(final UserUsersContainer userUsersContainer) {
            this.extraction.add(userUsersContainer);
        }

        @Override
        public void visit(final GroupUsersContainer groupUsersContainer) {
            this.extraction.add(groupUsersContainer);
        }

        @Override
        public void visit(final GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
            this.extraction.add(globalAPIKeyUsersContainer);
        }

        @Override
        public void visit(final RoleUsersContainer roleUsersContainer) {
            this.extraction.add(roleUsersContainer);
        }
    }
}
