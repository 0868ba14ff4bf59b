// Stand-in for another party's temporary-account sign-in service, outside code that can't be had here.
package com.ssjjsy.tempaccount;

public interface OnGetTempUserCallBack {
    void onSucceed(TempUser user);

    void onFailed(int code, String message);

    void onCancel();
}
