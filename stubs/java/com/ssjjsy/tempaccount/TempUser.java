// Stand-in for another party's temporary-account sign-in service, outside code that can't be had here.
package com.ssjjsy.tempaccount;

public class TempUser {
    private final String suid;
    private final String bindedName;

    public TempUser(String suid, String bindedName) {
        this.suid = suid;
        this.bindedName = bindedName;
    }

    public String getSuid() {
        return suid;
    }

    public String getBindedName() {
        return bindedName;
    }

    @Override
    public String toString() {
        return "TempUser: [suid=" + suid + ", bindedName=" + bindedName + "]";
    }
}
