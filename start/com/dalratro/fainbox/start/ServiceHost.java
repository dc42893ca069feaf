/*
 * Test-only Robolectric shadow of Android's context implementation that makes binding to one of
 * the app's own services deliver a live binder. For an explicit intent, bindService creates the
 * named Service, registers its onBind result with Robolectric's instrumentation, and turns off the
 * disconnect callback on unbind. Only then does it hand over to the normal shadow binding.
 */
package com.dalratro.fainbox.start;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;

/**
 * The host's part that Robolectric leaves out: when the app binds one of its own services,
 * Android creates that service and hands its binder to the caller; unbinding tells the caller
 * nothing.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        // Only explicit intents with a component are handled; others go straight to the normal
        // binding.
        if (name != null) {
            try {
                // Each bind creates a new instance through the public no-arg constructor, so every
                // connection gets its own service.
                Service service = (Service) Class.forName(name.getClassName()).getDeclaredConstructor().newInstance();
                service.onCreate();
                // This private instrumentation method is reached by reflection; it makes the
                // following super.bindService pass this binder to onServiceConnected.
                Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                        Intent.class, ComponentName.class, IBinder.class);
                register.setAccessible(true);
                Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
                register.invoke(instrumentation, intent, name, service.onBind(intent));
                Method quietUnbind = ShadowInstrumentation.class.getDeclaredMethod("setUnbindServiceCallsOnServiceDisconnected", boolean.class);
                quietUnbind.setAccessible(true);
                // False stops unbindService from calling onServiceDisconnected, so tests see
                // disconnects only when they trigger them.
                quietUnbind.invoke(instrumentation, false);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a missing class or method, surfaces as an
                // unchecked exception in the binding test.
                throw new IllegalStateException(e);
            }
        }
        // The superclass records the connection, which is what getBoundServiceConnections and
        // getUnboundServiceConnections report.
        return super.bindService(intent, connection, flags);
    }
}
