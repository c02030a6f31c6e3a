/*
 * Runs started and bound services for Robolectric tests. The ContextImpl shadow sends
 * startService, stopService, bindService and unbindService here, and the Service shadow sends
 * every stopSelf form to stop. All state is static and guarded by the class lock: one Record per
 * component, each connection's component, and a start id counter. That state is reset whenever
 * RuntimeEnvironment hands out a new application. Public calls only update that state and post the
 * lifecycle callbacks to the main looper, so tests must idle the looper before onCreate,
 * onStartCommand, onBind, onUnbind or onDestroy run. Those callbacks into the service run outside
 * the lock.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part of running the app's services, which Robolectric only records: started and
 * bound services are created, started, bound, unbound, stopped and destroyed on the main looper
 * as Android's activity manager does, one instance per component shared by starts and binds.
 * Registered for every test and the Start host in robolectric.properties.
 */
public final class ServiceHost {
    /**
     * Holds the state of one running component. lastStartId is the newest start id, checked by
     * stopSelf(startId). binders caches each onBind result under a FilterComparison, which ignores
     * extras, so an equal intent reuses the binder. connections holds the connections bound right
     * now.
     */
    private static final class Record {
        Service service;
        boolean started;
        int lastStartId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    private static final Map<ComponentName, Record> records = new HashMap<>();
    /**
     * Maps each connection to its component at call time; unbind reads it, and a pending bind
     * checks it to see if it was cancelled.
     */
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    /**
     * Shared by all components and never reset, even when the application changes; the first start
     * gets id 1.
     */
    private static int nextStartId;
    /** The application the records belong to; each test runs with a new one. */
    private static Context application;

    /**
     * Compares the application by identity. A new application drops every record and binding left
     * by an earlier test.
     */
    private static synchronized void forOwnApplication() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            records.clear();
            bindings.clear();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static ComponentName resolve(Intent intent) {
        forOwnApplication();
        // An explicit component is used as is. Otherwise the package manager resolves the intent,
        // and no match gives null, so start returns null and bind returns false.
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        Context app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** The running service of the component, created (attached and onCreate) on first use. */
    private static Record running(ComponentName component, Intent intent) {
        Record record = records.get(component);
        if (record == null) {
            record = new Record();
            records.put(component, record);
            try {
                record.service = (Service) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // ServiceController attaches the new instance and calls onCreate with a copy of the
            // intent. The service class needs a no-argument constructor, and a reflection failure
            // becomes IllegalStateException.
            ServiceController.of(record.service, new Intent(intent)).create();
        }
        return record;
    }

    private static synchronized ComponentName start(Intent intent) {
        ComponentName component = resolve(intent);
        if (component == null) {
            return null;
        }
        // The id is taken at call time. If the service is already running, lastStartId moves at
        // once: after a start that got id 5, stopSelf(4) returns false even before onStartCommand
        // runs.
        final int startId = ++nextStartId;
        Record known = records.get(component);
        if (known != null) {
            known.lastStartId = startId;
        }
        // The intent is copied, so changes the caller makes later do not reach the service.
        final Intent delivered = new Intent(intent);
        post(() -> {
            Record record;
            synchronized (ServiceHost.class) {
                record = running(component, delivered);
                record.started = true;
                // The id only ever moves up, because a later start may already have recorded a
                // higher id before this posted start runs.
                if (record.lastStartId < startId) {
                    record.lastStartId = startId;
                }
            }
            record.service.onStartCommand(delivered, 0, startId);
        });
        return component;
    }

    /** stopService and stopSelf: the service ends once it is neither started nor bound. */
    private static synchronized boolean stop(ComponentName component, int startId) {
        Record record = records.get(component);
        // A startId of -1, which stopService and stopSelf() use, always stops a known service. Any
        // other id stops it only if it equals the newest start id. The return value is true even
        // if the service stays alive because it is still bound.
        if (record == null || (startId >= 0 && startId != record.lastStartId)) {
            return false;
        }
        record.started = false;
        post(() -> destroyIfUnused(component, record));
        return true;
    }

    private static void destroyIfUnused(ComponentName component, Record record) {
        synchronized (ServiceHost.class) {
            // Destruction is skipped when the service was started again or still has connections.
            // It is also skipped when its record was already removed or replaced by a new
            // instance.
            if (record.started || !record.connections.isEmpty() || records.get(component) != record) {
                return;
            }
            records.remove(component);
        }
        record.service.onDestroy();
    }

    private static synchronized boolean bind(Intent intent, ServiceConnection connection, Executor executor) {
        ComponentName component = resolve(intent);
        if (component == null) {
            return false;
        }
        // The binding is recorded at once, so unbinding before the looper runs removes it and the
        // posted work below returns without connecting.
        bindings.put(connection, component);
        final Intent delivered = new Intent(intent);
        post(() -> {
            Record record;
            IBinder binder;
            synchronized (ServiceHost.class) {
                // This is an identity check: it only passes if the entry is still the
                // ComponentName object stored by this call.
                if (bindings.get(connection) != component) {
                    return;
                }
                record = running(component, delivered);
                record.connections.add(connection);
                // onBind is called only for the first bind with an equal intent. Later connections
                // get the cached binder, and the call happens outside the lock.
                binder = record.binders.get(new Intent.FilterComparison(delivered));
            }
            if (binder == null) {
                binder = record.service.onBind(delivered);
                synchronized (ServiceHost.class) {
                    record.binders.put(new Intent.FilterComparison(delivered), binder);
                }
            }
            IBinder connected = binder;
            // onServiceConnected runs through the caller's executor; the three-argument
            // bindService runs it directly on the main looper thread.
            executor.execute(() -> connection.onServiceConnected(component, connected));
        });
        return true;
    }

    private static synchronized void unbind(ServiceConnection connection) {
        ComponentName component = bindings.remove(connection);
        if (component == null) {
            // Unbinding a connection that is not bound, or is already unbound, throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        post(() -> {
            Record record;
            synchronized (ServiceHost.class) {
                record = records.get(component);
                // Only the last connection to leave triggers onUnbind.
                if (record == null || !record.connections.remove(connection) || !record.connections.isEmpty()) {
                    return;
                }
            }
            // onUnbind is called once for each cached intent. Clearing the cache means the next
            // bind calls onBind again, and a service that is still started survives
            // destroyIfUnused.
            for (Intent.FilterComparison bound : record.binders.keySet()) {
                record.service.onUnbind(bound.getIntent());
            }
            record.binders.clear();
            destroyIfUnused(component, record);
        });
    }

    /**
     * Finds the service by identity. It returns null for a service not created here, for example
     * one a test built with ServiceController itself, and then stopSelf returns false.
     */
    private static synchronized ComponentName componentOf(Service service) {
        for (Map.Entry<ComponentName, Record> entry : records.entrySet()) {
            if (entry.getValue().service == service) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The running instance of a service class, or null. */
    static synchronized <T extends Service> T get(Class<T> type) {
        forOwnApplication();
        Record record = records.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return record == null ? null : type.cast(record.service);
    }

    @Implements(className = "android.app.ContextImpl")
    public static class ContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            return start(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            ComponentName component = resolve(service);
            return component != null && stop(component, -1);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return bind(service, connection, Runnable::run);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection connection) {
            return bind(service, connection, executor);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            unbind(connection);
        }
    }

    @Implements(Service.class)
    public static class ServiceShadow extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        @Override
        protected void stopSelf() {
            stopSelfResult(-1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            stopSelfResult(startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            // The super call lets ShadowService keep its own record of the stop before this host
            // decides whether the service ends.
            super.stopSelfResult(startId);
            ComponentName component = componentOf(service);
            return component != null && stop(component, startId);
        }
    }

    /** IntentService has a shadow of its own in Robolectric; this one keeps the host's stopSelf. */
    @Implements(android.app.IntentService.class)
    public static class IntentServiceShadow extends ServiceShadow {
    }
}
