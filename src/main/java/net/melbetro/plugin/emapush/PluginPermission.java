/*
 * Models a permission alias paired with a resolver. handleCall reads the current state and either
 * answers through the resolver for GRANTED or DENIED, or passes the call to requestPermission when
 * a prompt is due. SinglePermission reads its state from the Capacitor plugin and requests through
 * a supplied handler, while ImplicitPermission's resolver does nothing. PermissionGroup merges
 * several permissions under one alias and answers the caller once after every pending member has
 * answered. PermissionGrouper, held in Companion, builds those groups from a flat array.
 */
package net.melbetro.plugin.emapush;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public abstract class PluginPermission {
    public static final PermissionGrouper Companion;

    private final String alias;
    @NonNull
    private final Function2<PluginCall, PermissionState, Unit> resolver;

    /**
     * The constructor is private, so only the nested classes can extend this type.
     */
    private PluginPermission(@NonNull String alias, @NonNull Function2<PluginCall, PermissionState, Unit> resolver) {
        this.alias = alias;
        this.resolver = resolver;
    }

    /**
     * Its resolver ignores results, so for GRANTED or DENIED handleCall gives the call no answer.
     * Subclasses supply the state and the request.
     */
    public static abstract class ImplicitPermission extends PluginPermission {
        public ImplicitPermission(@NonNull String alias) {
            super(alias, NoOpResultHandler.INSTANCE);
        }
    }

    public static final class SinglePermission extends PluginPermission {
        private final Plugin plugin;
        @NonNull
        private final Function2<PluginCall, String, Unit> requestHandler;

        public SinglePermission(
                @NonNull String alias,
                Plugin plugin,
                @NonNull Function2<PluginCall, PermissionState, Unit> resolve,
                @NonNull Function2<PluginCall, String, Unit> request
        ) {
            super(alias, resolve);
            this.plugin = plugin;
            this.requestHandler = request;
        }

        /** {@inheritDoc} */
        @Override
        protected void requestPermission(@NonNull PluginCall call) {
            // The alias tells the handler which permission to ask for.
            requestHandler.invoke(call, getAlias());
        }

        /** {@inheritDoc} */
        @Override
        public @NonNull PermissionState getPermissionState() {
            // PROMPT_WITH_RATIONALE and a null result both become PROMPT, so this class reports
            // only GRANTED, DENIED or PROMPT.
            var current = plugin.getPermissionState(getAlias());
            var status = Objects.equals(
                    PermissionState.PROMPT_WITH_RATIONALE,
                    current
            ) ? null : current;
            return status == null ? PermissionState.PROMPT : status;
        }
    }
    public static final class PermissionGroup extends PluginPermission {
        @NonNull
        private final PluginPermission[] permissions;

        public PermissionGroup(
                @NonNull String alias,
                @NonNull Function2<PluginCall, PermissionState, Unit> resolve,
                @NonNull PluginPermission... permissions
        ) {
            super(alias, resolve);
            this.permissions = permissions;
        }

        /** {@inheritDoc} */
        @Override
        protected void requestPermission(@NonNull PluginCall call) {
            final Ref.ObjectRef<Triple<String, String, Exception>> result = new Ref.ObjectRef<>();
            // Only members not yet GRANTED are asked. Via handleCall, with states unchanged in
            // between, at least one member is pending, because the group is not GRANTED.
            final var pending = Arrays.stream(permissions)
                    .filter(it -> it.getPermissionState() != PermissionState.GRANTED)
                    .collect(Collectors.toList());
            final var counter = new AtomicInteger(0);

            // The proxy call keeps the original ids but has no message handler and empty data.
            // Each pending member answers it, and it forwards one answer to the original call when
            // the counter reaches the pending count.
            final var groupCall = new PluginCall(
                    null,
                    call.getPluginId(),
                    call.getCallbackId(),
                    call.getMethodName(),
                    new JSObject()
            ) {
                @Override
                public void reject(String message, String code, Exception ex) {
                    int answered;
                    synchronized (counter) {
                        answered = counter.incrementAndGet();
                    }

                    // The last answer decides the result: if it is a reject, its own error goes
                    // out, and otherwise only the first error is kept. Example with three pending:
                    // reject, resolve, resolve ends in a reject carrying the first error.
                    if (answered == pending.size()) {
                        call.reject(message, code, ex);
                    } else if (result.element == null) {
                        result.element = new Triple<>(message, code, ex);
                    }
                }

                @Override
                public void resolve(JSObject data) {
                    int answered;
                    synchronized (counter) {
                        answered = counter.incrementAndGet();
                    }

                    if (answered == pending.size()) {
                        final var res = result.element;
                        // With no stored error, the last resolve's data passes through, while any
                        // earlier reject turns the final result into that reject.
                        if (res == null) {
                            call.resolve(data);
                        } else {
                            call.reject(res.getFirst(), res.getSecond(), res.getThird());
                        }
                    }
                }

                @Override
                public void resolve() {
                    int answered;
                    synchronized (counter) {
                        answered = counter.incrementAndGet();
                    }

                    if (answered == pending.size()) {
                        final var res = result.element;

                        if (res == null) {
                            // getData returns this proxy's own empty data object, not the data of
                            // the original call.
                            call.resolve(getData());
                        } else {
                            call.reject(res.getFirst(), res.getSecond(), res.getThird());
                        }
                    }
                }
            };

            for (PluginPermission permission : pending) {
                permission.handleCall(groupCall);
            }
        }

        /** {@inheritDoc} */
        @NonNull
        @Override
        public PermissionState getPermissionState() {
            var states = new ArrayList<PermissionState>(permissions.length);

            for (PluginPermission permission : permissions) {
                states.add(permission.getPermissionState());
            }

            // Members are checked in order, and the first non-granted one decides. [GRANTED,
            // PROMPT, DENIED] gives PROMPT, and [DENIED, PROMPT] gives DENIED. An empty or
            // all-granted group gives GRANTED.
            if (!states.isEmpty()) {
                for (PermissionState state : states) {
                    if (state == PermissionState.DENIED) {
                        return PermissionState.DENIED;
                    } else if (state != PermissionState.GRANTED) {
                        return PermissionState.PROMPT;
                    }
                }
            }

            return PermissionState.GRANTED;
        }
    }

    public static final class PermissionGrouper {
        @NonNull
        public final Map<String, PluginPermission> groupByAlias(@NonNull PluginPermission[] permissions) {
            // LinkedHashMap keeps aliases in first-seen order and each group's members in input
            // order.
            final var groups = new LinkedHashMap<String, List<PluginPermission>>();
            for (PluginPermission permission : permissions) {
                final var alias = permission.getAlias();
                var group = groups.get(alias);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(alias, group);
                }
                group.add(permission);
            }

            final var result = new LinkedHashMap<String, PluginPermission>(MapsKt.mapCapacity(
                    groups.size()));
            for (var entry : groups.entrySet()) {
                // Example: [a, b, a'] becomes {a: a group of a and a' using a's resolver, b: b
                // itself}. A lone alias keeps its original object.
                result.put(
                        entry.getKey(),
                        entry.getValue().size() > 1
                                ? new PermissionGroup(
                                entry.getKey(),
                                entry.getValue().get(0).getResolver(),
                                entry.getValue().toArray(new PluginPermission[0])
                        )
                                : entry.getValue().get(0)
                );
            }

            return result;
        }

        private PermissionGrouper() {
        }
    }

    public final String getAlias() {
        return this.alias;
    }

    @NonNull
    protected final Function2<PluginCall, PermissionState, Unit> getResolver() {
        return this.resolver;
    }

    public final void handleCall(@NonNull PluginCall call) {
        // PROMPT_WITH_RATIONALE shares the prompt branch, and the default branch throws for any
        // enum value not listed.
        switch (getPermissionState()) {
            case GRANTED:
                resolver.invoke(call, PermissionState.GRANTED);
                break;
            case DENIED:
                resolver.invoke(call, PermissionState.DENIED);
                break;
            case PROMPT:
            case PROMPT_WITH_RATIONALE:
                requestPermission(call);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    protected abstract void requestPermission(@NonNull PluginCall call);

    @NonNull
    public abstract PermissionState getPermissionState();

    static {
        // One shared grouper, reachable only through Companion since its constructor is private.
        Companion = new PluginPermission.PermissionGrouper();
    }
}
