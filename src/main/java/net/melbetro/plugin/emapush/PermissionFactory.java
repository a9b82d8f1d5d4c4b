/*
 * Builds PluginPermission objects from a Capacitor plugin. It makes one SinglePermission for each
 * alias in the plugin's permission-state map, and all of them share the given resolve and request
 * functions. createAllPermissions then appends the supplied implicit permissions into one array.
 */
package net.melbetro.plugin.emapush;

import androidx.annotation.NonNull;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.SpreadBuilder;

public abstract class PermissionFactory {
    @NonNull
    public static final List<PluginPermission> createPermissionList(
            @NonNull Plugin plugin,
            @NonNull Function2<PluginCall, PermissionState, Unit> resolve,
            @NonNull Function2<PluginCall, String, Unit> request
    ) {
        // Only the map's keys are used, and current states are read later through
        // getPermissionState.
        final var map = plugin.getPermissionStates();
        final var result = new ArrayList<PluginPermission>(map.size());

        for (var entry : map.entrySet()) {
            result.add(new PluginPermission.SinglePermission(
                    entry.getKey(),
                    plugin,
                    resolve,
                    request
            ));
        }

        return result;
    }

    @NonNull
    public static final PluginPermission[] createAllPermissions(
            @NonNull Plugin plugin,
            @NonNull PluginPermission.ImplicitPermission[] synthetic,
            @NonNull Function2<PluginCall, PermissionState, Unit> resolve,
            @NonNull Function2<PluginCall, String, Unit> request
    ) {
        final var spread = new SpreadBuilder(2);
        // Plugin-backed permissions come first and synthetic ones after. If the array is then
        // grouped by alias, the SinglePermission leads its group and supplies the group resolver.
        spread.addSpread(createPermissionList(plugin, resolve, request).toArray(new PluginPermission.SinglePermission[0]));
        spread.addSpread(synthetic);
        return (PluginPermission[]) spread.toArray(new PluginPermission[spread.size()]);
    }
}
