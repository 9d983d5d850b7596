package jrun.ejb;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Idle instances, up to a fixed number. A discarded instance loses its bean.
 */
public class InstancePool {
    private static final int MAX_SIZE = 20;
    private final Deque<Instance> idle = new ArrayDeque<>();

    public synchronized Instance get() {
        return idle.poll();
    }

    public synchronized void pool(Instance instance) {
        if (idle.size() < MAX_SIZE)
            idle.push(instance);
    }

    public void discard(Instance instance) {
        if (instance != null)
            instance.setEnterpriseBean(null);
    }
}
