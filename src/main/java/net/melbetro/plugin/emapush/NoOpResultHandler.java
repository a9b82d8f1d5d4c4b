/*
 * A Kotlin two-argument function object that takes a call and a permission state and does nothing.
 * ImplicitPermission uses its single shared INSTANCE as its resolver.
 */
package net.melbetro.plugin.emapush;

import androidx.annotation.NonNull;

import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Resolver for implicit permissions: the outcome is ignored
final class NoOpResultHandler extends Lambda implements Function2 {
    public static final NoOpResultHandler INSTANCE = new NoOpResultHandler();

    NoOpResultHandler() {
        super(2);
    }

    @Override
    public Object invoke(Object o, Object o2) {
        // The casts throw ClassCastException for other argument types, and Unit is returned as a
        // Kotlin function must.
        this.invoke((PluginCall) o, (PermissionState) o2);
        return Unit.INSTANCE;
    }

    public final void invoke(
            @NonNull PluginCall ignoredCall,
            @NonNull PermissionState ignoredState
    ) {
    }
}
