/*
 * Stand-in for Baidu trace SDK's LocationMode (com.baidu.trace), which is not served.
 */
package com.baidu.trace;

public enum LocationMode {
    High_Accuracy, Battery_Saving, Device_Sensors
}
