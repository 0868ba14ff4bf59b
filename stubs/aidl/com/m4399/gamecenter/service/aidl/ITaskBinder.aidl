// Stand-in for the game center app's channel service interface, outside code that can't be had here.
package com.m4399.gamecenter.service.aidl;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;

interface ITaskBinder {
    void registerCallback(ISdkTaskCallback cb);
    void unregisterCallback(ISdkTaskCallback cb);
    void requestUdid();
}
