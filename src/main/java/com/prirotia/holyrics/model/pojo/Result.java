/*
 * Immutable outcome holding either a success value t or a failure err, chosen through the static
 * factories. Because the constructors are private, an error Result has ok false and t null, and a
 * success has err null.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.PopUpFactory;

public class Result<T> {
    
    public final boolean ok;
    public final T t;
    public final Throwable err;
    /**
     * TRUE and OK are the same instance.
     */
    public static final Result<Object> TRUE = ok(true);
    public static final Result<Object> OK = TRUE;
    
    private Result(boolean ok, T t) {
        this.ok = ok;
        this.t = t;
        this.err = null;
    }
    
    private Result(boolean ok, Throwable err) {
        this.ok = ok;
        this.t = null;
        this.err = err;
    }
    
    public boolean isOk() {
        return ok;
    }
    
    public boolean isError() {
        return !ok;
    }
    
    public static <T> Result<T> ok(T t) {
        return new Result<>(true, t);
    }
    
    public static <T> Result<T> error(Throwable err) {
        return new Result<>(false, err);
    }
    
    /**
     * Wraps the message in ResultException so err.getMessage() and err.toString() both yield the
     * plain text.
     */
    public static <T> Result<T> error(String msg) {
        return new Result<>(false, new ResultException(msg));
    }
    
    @Override
    public String toString() {
        if (ok) {
            return "Result{status=ok}";
        }
        return "Result{status=error, error=" + err + "}";
    }
    
    /**
     * Always throws, with err as the cause. On a success the cause is null.
     */
    public void _throw() throws Exception {
        throw new Exception(err);
    }
    
    public void showError(Context ctx) {
        // Falls back to the generic try-again message when err is null, as it is on a success.
        PopUpFactory.msg(ctx, err == null ? ctx.getString(R.string.msg_error_try_again) : err.getMessage());
    }
    
    public void showError(Context ctx, Runnable r) {
        PopUpFactory.msg(ctx, err == null ? ctx.getString(R.string.msg_error_try_again) : err.getMessage(), r);
    }
    
}
