/*
 * Bundles a list of CloudImageInfos, which starts empty rather than null, with the iv and method
 * strings.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CloudImageInfoObject {

    public List<CloudImageInfos> images = new ArrayList<>();
    public String iv;
    public String method;
}
