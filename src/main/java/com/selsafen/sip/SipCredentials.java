package com.selsafen.sip;

/**
 * The SIP account as stored in the preferences; ports default to the SIP port.
 */
public final class SipCredentials {

    public String userName = "";
    public String password = "";
    public String displayName = "";
    public String host = "";
    public int port = 5060;
    public String outboundHost = "";
    public int outboundPort = 5060;
    public String opcode = "";
    public String realm = "";
    public String phoneNumber = "";
    public String accountInfo = "";
    public boolean enabled = false;
    public boolean loaded = false;
}
