/*
 * Listener told of a chosen ReasonModel, or called through unSelect with no argument.
 */
package com.zalronix.fourun_driver.interfaces;

import com.zalronix.fourun_driver.models.ReasonModel;

public interface OnReasonChooseListener {
    void select(ReasonModel reason);
    void unSelect();
}
