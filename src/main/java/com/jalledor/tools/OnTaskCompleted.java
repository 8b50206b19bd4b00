/*
 * A callback with one method that receives a task's result as a string.
 */
package com.jalledor.tools;

public interface OnTaskCompleted {
    void onTaskCompleted(String rst);
}
