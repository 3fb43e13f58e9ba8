// Stand-in for Flutter's MethodCall (the embedding is served by no registry): a call from the Dart side.
package calls;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under that key when the arguments are a map; null otherwise. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
