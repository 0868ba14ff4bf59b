/*
 * An eagerly created singleton holding one listener. init stores the game's OnInitGlobalListener
 * here so code outside OperateCenter can reach it later, for example to report a logout. A second
 * init replaces the stored listener, and before init the getter returns null.
 */
package cn.m4399.operate.core;

import cn.m4399.operate.OperateCenter;

/**
 * Keeps the game's init listener, which also hears of account logouts.
 */
public class CallbackHolder {
    private static final CallbackHolder instance = new CallbackHolder();
    private OperateCenter.OnInitGlobalListener accountListener;

    public static CallbackHolder getInstance() {
        return instance;
    }

    public OperateCenter.OnInitGlobalListener getAccountListener() {
        return accountListener;
    }

    public void setAccountListener(OperateCenter.OnInitGlobalListener listener) {
        this.accountListener = listener;
    }
}
