package com.evtevia.epri.iscp;

/**
 * Handed to ProxySocketImplFactory.init() by the app, to hear the gateway's log lines and stop.
 */
public interface ProxySocketImplFactoryCallback {
    void onIscpLog(String msg);

    void onIscpStop();
}
