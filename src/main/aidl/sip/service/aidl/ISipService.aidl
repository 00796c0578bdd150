package sip.service.aidl;

/** The SIP stack as SipService offers it to the screens that bind it. */
interface ISipService {
    void loadLib();
    void startSipUA(String engineName, int ptime, int mode, int echo);
    void register(String displayName, String user, String password, String domain, String proxy, String opcode, int mode);
    void unRegister();
    void makeCall(String uri, String opcode, String codecs);
    void answerCall(int callback);
    void hangUp();
    void hold();
    void mute(boolean mute);
    void senddtmf(String digit);
    void speakerPhone(boolean speaker);
    int activeCall();
    void fetch(String server, String opcode);
    void shutdown();
}
