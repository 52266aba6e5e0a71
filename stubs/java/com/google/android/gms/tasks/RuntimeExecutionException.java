/* Stand-in for Google Play services' RuntimeExecutionException (Play services are not served). */
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
