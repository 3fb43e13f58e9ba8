// Stand-in for Flutter's FlutterActivity with its one method channel: the handler that the app
// registers answers the calls that the Dart side sends.
package host;

import android.app.Activity;

import calls.ChannelCall;

import java.util.function.BiConsumer;

import replies.CallResult;

public class HostActivity extends Activity {
    private BiConsumer<ChannelCall, CallResult> handler;

    /** Registers the channel's call handler, as MethodChannel.setMethodCallHandler does. */
    public final void setCallHandler(BiConsumer<ChannelCall, CallResult> handler) {
        this.handler = handler;
    }

    /**
     * The Dart side's call: hands it to the registered handler and gives back the result that
     * carries the reply, which may come later on the main thread.
     */
    public final CallResult send(String method, Object arguments) {
        CallResult reply = new CallResult();
        handler.accept(new ChannelCall(method, arguments), reply);
        return reply;
    }
}
