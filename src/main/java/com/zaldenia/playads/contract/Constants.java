/*
 * Fixed identity values for the library: its name, version string, commit identifier and build
 * timestamp.
 */
package com.zaldenia.playads.contract;

public interface Constants {
    String PLAY_ADS = "PlayAds";
    String VERSION = "2.6.0";
    String COMMIT = "1060d95eaecb8b5e6b048bc2a8e8adcc8e8c3acc";
    String TIMESTAMP = "1385045427982";
}
