package com.qihoo360.pushsdk;

/**
 * Callback of PushRemoteService.sendMessage.
 */
public interface SendMessageCallback {
}
