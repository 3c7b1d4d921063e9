/*
 * Exposes NativeAllocator's counters and NativeTracker's counts as two MBeans on the platform
 * MBean server. Every getter reads the live value at call time, so a monitoring client sees
 * current figures. Each init method registers one bean under a fixed name. A name that is already
 * registered keeps its first bean, so calling an init again does nothing.
 */
package org.apache.solr.offheap;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the off-heap statistics as MBeans on the platform MBean server, so they can be
 * read from outside the process.
 */
public class OffHeapStats {

    private static final Logger LOG = LoggerFactory.getLogger(OffHeapStats.class.getName());

    /**
     * An interface whose name ends in MXBean makes the anonymous class that implements it a
     * compliant MXBean, so registerMBean accepts it.
     */
    public interface NativeAllocatorMXBean {
        long getNumAlloc();

        long getNumFree();

        long getAllocatedMemoryInBytes();

        long getFreedMemoryInBytes();
    }

    public interface NativeTrackerMXBean {
        int getRegisteredThreads();

        int getTrackedObjects();

        int getHandedOffObjects();
    }

    /**
     * Each getter reads the atomic counter when it is called.
     */
    public static void initNativeAllocatorStats() {
        register("org.apache.solr.offheap:type=NativeAllocator", new NativeAllocatorMXBean() {
            @Override
            public long getNumAlloc() {
                return NativeAllocator.numAlloc.get();
            }

            @Override
            public long getNumFree() {
                return NativeAllocator.numFree.get();
            }

            @Override
            public long getAllocatedMemoryInBytes() {
                return NativeAllocator.allocatedMemoryInBytes.get();
            }

            @Override
            public long getFreedMemoryInBytes() {
                return NativeAllocator.freedMemoryInBytes.get();
            }
        });
    }

    /**
     * The bean's methods delegate to NativeTracker's static counts.
     */
    public static void initNativeTrackerStats() {
        register("org.apache.solr.offheap:type=NativeTracker", new NativeTrackerMXBean() {
            @Override
            public int getRegisteredThreads() {
                return NativeTracker.getRegisteredThreads();
            }

            @Override
            public int getTrackedObjects() {
                return NativeTracker.getTrackedObjects();
            }

            @Override
            public int getHandedOffObjects() {
                return NativeTracker.getHandedOffObjects();
            }
        });
    }

    /**
     * A failure is logged rather than thrown, so that the statistics never stop the class that
     * publishes them from loading.
     */
    private static void register(String name, Object mbean) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(name);
            // The check and the register are not atomic, so a racing registration can still fail
            // with InstanceAlreadyExistsException. That exception is a JMException and is logged.
            if (!server.isRegistered(objectName)) {
                server.registerMBean(mbean, objectName);
            }
        } catch (JMException e) {
            // A malformed name or a rejected bean ends here as a warning only.
            LOG.warn("Cannot register the off-heap statistics " + name, e);
        }
    }
}
