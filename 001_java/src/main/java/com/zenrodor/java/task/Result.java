/*
 * Outcome of a task, built by one of three factories: cancelled, failed with an exception, or
 * finished with a value. Only the factories reach the private setters, so callers test
 * isCancelled, hasError or hasResult and read the matching getter; the other getters return null
 * or false.
 */
package com.zenrodor.java.task;

public class Result<T> {

    private boolean cancelled = false;

    public boolean isCancelled() {
        return this.cancelled;
    }

    private void markCancelled(boolean cancelled) {
        this.cancelled = true;
    }

    /**
     * resultSet tells a null result apart from no result: ofResult(null) gives hasResult true and
     * getResult null.
     */
    private boolean resultSet = false;
    private T result;

    public boolean hasResult() {
        return resultSet;
    }

    public T getResult() {
        return result;
    }

    private void setResult(T result) {
        this.result = result;
        resultSet = true;
    }

    private boolean failed = false;
    private Exception exception;

    public boolean hasError() {
        return failed;
    }

    public Exception getException() {
        return exception;
    }

    private void setException(Exception exception) {
        this.exception = exception;
        this.failed = true;
    }

    public static <T> Result<T> ofCancelled() {
        Result<T> result = new Result<>();
        result.markCancelled(true);
        return result;
    }

    public static <T> Result<T> ofError(Exception exception) {
        Result<T> result = new Result<>();
        result.setException(exception);
        return result;
    }

    public static <T> Result<T> ofResult(T result) {
        Result<T> resultObj = new Result<>();
        resultObj.setResult(result);
        return resultObj;
    }
}
