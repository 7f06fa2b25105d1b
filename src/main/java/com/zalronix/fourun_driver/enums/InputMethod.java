/*
 * Names two ways a value can be entered: manually or by scan.
 */
package com.zalronix.fourun_driver.enums;

import java.io.Serializable;

public enum InputMethod implements Serializable {
    MANUALLY, BY_SCAN
}
