/*
 * One-way boolean flag: it starts false, set() makes it true for good, and isSet() reads it.
 * AtomicBoolean makes the change visible across threads.
 */
package bridge.state;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class StateFlag {

    private final @NotNull AtomicBoolean flag = new AtomicBoolean(false);

    public boolean isSet() {
        return flag.get();
    }

    public void set() {
        flag.set(true);
    }

}
