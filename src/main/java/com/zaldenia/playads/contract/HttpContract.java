package com.zaldenia.playads.contract;

/**
 * Marks the promo server's client; its paths and parameters are written in HttpClient.
 */
public interface HttpContract {
}
