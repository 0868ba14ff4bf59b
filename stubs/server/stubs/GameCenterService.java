// Stand-in for the game center app's channel service, outside code that can't be had here: answers requestUdid with a fixed udid.
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.robolectric.Shadows;

public class GameCenterService extends ITaskBinder.Stub {
    private final String udid;
    private ISdkTaskCallback callback;

    public GameCenterService(String udid) {
        this.udid = udid;
    }

    /** Makes the app's bind of the game center channel service connect to a service answering udid. */
    public static void register(Application app, String udid) {
        Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.ChannelService"),
                new GameCenterService(udid));
    }

    @Override
    public void registerCallback(ISdkTaskCallback cb) {
        callback = cb;
    }

    @Override
    public void unregisterCallback(ISdkTaskCallback cb) {
        if (callback == cb) {
            callback = null;
        }
    }

    @Override
    public void requestUdid() throws RemoteException {
        callback.onGetUdId(udid);
    }
}
