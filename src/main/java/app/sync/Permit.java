package app.sync;

import app.coroutines.Continuation;
import app.lang.Unit;

public interface Permit {

    void release();

    Object acquire(Continuation<? super Unit> continuation);

}
