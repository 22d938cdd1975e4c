/*
 * Holds either a success value or an error, told apart by a flag rather than by nulls, so either
 * payload may itself be null. The two factories build each side; callers then read it through
 * accessors, unwrap it with a fallback, an Optional or an exception, or transform one side while
 * passing the other through unchanged.
 */
package com.pelnelio.java.utils;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** Either an ok value (the left) or an error (the right). */
public final class Result<L, R> {

    private final L value;
    private final R error;
    /**
     * The flag alone decides the side, so ok(null) is still a success.
     */
    private final boolean ok;

    private Result(L value, R error, boolean ok) {
        this.value = value;
        this.error = error;
        this.ok = ok;
    }

    public static <L, R> Result<L, R> ok(L value) {
        return new Result<>(value, null, true);
    }

    public static <L, R> Result<L, R> err(R error) {
        return new Result<>(null, error, false);
    }

    public boolean isOK() {
        return ok;
    }

    /**
     * isLeft, left and right are aliases of isOK, okValue and error.
     */
    public boolean isLeft() {
        return ok;
    }

    public L okValue() {
        return value;
    }

    public L left() {
        return value;
    }

    public R error() {
        return error;
    }

    public R right() {
        return error;
    }

    /** @return the ok value, or the fallback after handing the error to onErr */
    public L unwrap(L fallback, Consumer<? super R> onErr) {
        if (ok) {
            return value;
        }
        onErr.accept(error);
        return fallback;
    }

    /** @return the ok value, or empty after handing the error to onErr */
    public Optional<L> unwrap(Consumer<? super R> onErr) {
        return mapError(onErr);
    }

    public Optional<L> mapError(Consumer<? super R> onErr) {
        if (ok) {
            // An ok result holding null also yields empty, but onErr is not called.
            return Optional.ofNullable(value);
        }
        onErr.accept(error);
        return Optional.empty();
    }

    public <X extends RuntimeException> L unwrapOrThrow(Function<? super R, X> toThrow) {
        if (ok) {
            return value;
        }
        // The caller's function builds the unchecked exception from the error, and it is thrown as
        // returned.
        throw toThrow.apply(error);
    }

    public <R2> Result<L, R2> transformError(Function<? super R, ? extends R2> f) {
        // f runs only on an error; an ok value is rewrapped under the new error type.
        return ok ? ok(value) : err(f.apply(error));
    }

    public <L2> Result<L2, R> mapResult(Function<? super L, ? extends L2> f) {
        // f runs only on an ok value, and an error is rewrapped under the new value type.
        return ok ? ok(f.apply(value)) : err(error);
    }

    public <T> T map(Function<? super L, ? extends T> onOk, Function<? super R, ? extends T> onErr) {
        return ok ? onOk.apply(value) : onErr.apply(error);
    }

    @Override
    public String toString() {
        return ok ? "Ok(" + value + ")" : "Err(" + error + ")";
    }
}
