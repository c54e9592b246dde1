package example.com.flutter_doctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import io.flutter.plugin.common.StandardMessageCodec;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity and plays the Dart side of "chatMessageChannel" through its engine, and the
 * host's part on the IM stand-in. The IM stand-in keeps its state for the whole run: IDs are new each time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestCase {
    protected MainActivity activity;

    /** The app's Dart side logs in through Tencent's own plugin; here the test does. */
    protected static String login() {
        String user = "doctor" + System.nanoTime();
        V2TIMManager.getInstance().login(user, "userSig", new Ignore());
        return user;
    }

    protected static String createGroup(V2TIMGroupMemberFullInfo... members) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.setGroupID("group" + System.nanoTime());
        info.setGroupName("Ward");
        info.setFaceUrl("ward.png");
        V2TIMManager.getGroupManager().createGroup(info, Arrays.asList(members), new Ignore());
        return info.getGroupID();
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Sends the message encoded, as Dart does; the queue receives the decoded replies. */
    protected BlockingQueue<Object> send(Object... keysAndValues) {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        activity.getFlutterEngine().getDartExecutor().handleMessageFromDart("chatMessageChannel",
                StandardMessageCodec.INSTANCE.encodeMessage(map(keysAndValues)),
                reply -> replies.add(StandardMessageCodec.INSTANCE.decodeMessage(reply)));
        return replies;
    }

    /**
     * The reply to the message, or null when none comes within 10 seconds. The download library
     * answers on the main thread, so its looper runs meanwhile.
     */
    @SuppressWarnings("unchecked")
    protected <T> T call(Object... keysAndValues) throws InterruptedException {
        BlockingQueue<Object> replies = send(keysAndValues);
        long end = System.currentTimeMillis() + 10000;
        Object reply;
        while ((reply = replies.poll(10, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return (T) reply;
    }

    private static class Ignore implements V2TIMCallback, V2TIMValueCallback<String> {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccess(String groupID) {
        }

        @Override
        public void onError(int code, String desc) {
        }
    }
}
