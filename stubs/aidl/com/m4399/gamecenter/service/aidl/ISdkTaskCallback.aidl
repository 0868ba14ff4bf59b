// Stand-in for the game center app's udid callback interface, outside code that can't be had here.
package com.m4399.gamecenter.service.aidl;

interface ISdkTaskCallback {
    void onGetUdId(String udid);
}
