package com.daltetra.gh.core.utils;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Holds exactly one of two values: by convention Left is the error and Right the result.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    /**
     * @throws NoSuchElementException if this is a Right
     */
    public L getLeft() {
        if (isRight) {
            throw new NoSuchElementException("getLeft() called on a Right");
        }
        return left;
    }

    /**
     * @throws NoSuchElementException if this is a Left
     */
    public R getRight() {
        if (!isRight) {
            throw new NoSuchElementException("getRight() called on a Left");
        }
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Either<?, ?> that = (Either<?, ?>) o;
        return isRight == that.isRight && Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, isRight);
    }

    @Override
    public String toString() {
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }
}
