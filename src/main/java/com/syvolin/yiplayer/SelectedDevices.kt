/*
 * Holds the chosen device wrappers in a mutable HashMap keyed by Int.
 */
package com.syvolin.yiplayer

class SelectedDevices constructor(val selectedMap: HashMap<Int, DeviceInfoWrapper>) {

}
