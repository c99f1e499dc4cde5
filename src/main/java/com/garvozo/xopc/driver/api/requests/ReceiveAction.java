package com.garvozo.xopc.driver.api.requests;

/**
 * What a {@link Request} wants after it received a message.
 */
public enum ReceiveAction {
    /**
     * The request is complete.
     */
    Done,
    /**
     * The request has more to send: post it again so its next message gets sent.
     */
    PostAgain
}
