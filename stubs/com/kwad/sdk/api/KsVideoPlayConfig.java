// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), which no registry serves: it shows no ad and
// grants no reward; every ad load ends in onError.
package com.kwad.sdk.api;

/** How a reward video is played; the app passes none. */
public interface KsVideoPlayConfig {
}
