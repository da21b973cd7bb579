/*
 * Declares a permit with release, and an acquire in compiled suspending form that returns Object.
 */
package app.sync;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

public interface Permit {

    void release();

    Object acquire(Continuation<? super Unit> continuation);

}
