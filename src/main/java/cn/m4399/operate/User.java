/*
 * An account value with five string fields, fixed at construction because there are only getters.
 * toString prints all five fields for logging.
 */
package cn.m4399.operate;

/**
 * The account handed to the game: uid, suid, name, nick and state.
 */
public class User {
    private String uid;
    private String suid;
    private String name;
    private String nick;
    private String state;

    /**
     * Every field becomes an empty string rather than null, so the getters of a blank user never
     * return null.
     */
    public User() {
        this("", "", "", "", "");
    }

    public User(String uid, String suid, String name, String nick, String state) {
        this.uid = uid;
        this.suid = suid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getSuid() {
        return suid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "User [uid=" + uid + ", suid=" + suid + ", name=" + name + ", nick=" + nick
                + ", state=" + state + "]";
    }
}
