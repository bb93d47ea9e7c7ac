/*
 * Plain summary of a device's name, ids, signal, battery and online state; @Keep stops code
 * shrinking from removing or renaming it.
 */
package com.dorvania.yicamera.bean;

import androidx.annotation.Keep;

@Keep
public class DeviceSimpleInfo {
     public String name;
     public String uid;
     public String did;
     public String signal_quality;
     public String battery;
     public boolean online;

     @Override
     public String toString() {
          // The output is brace-wrapped key:value text with no quotes, so a null field prints as
          // null.
          StringBuilder sb = new StringBuilder();
          sb.append("{");
          sb.append("name:").append(name).append(",");
          sb.append("uid:").append(uid).append(",");
          sb.append("did:").append(did).append(",");
          sb.append("signal_quality:").append(signal_quality).append(",");
          sb.append("battery:").append(battery).append(",");
          sb.append("online:").append(online);
          sb.append("}");
          return sb.toString();
     }
}
