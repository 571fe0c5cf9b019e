/*
 * Callback for task completion, carrying no result, one string, or a string array.
 */
package com.mirino.windowsfilemanager;

interface OnTaskCompletedInterface {
    public void onTaskCompleted();
    public void onTaskCompleted(String res);
    public void onTaskCompleted(String[] res);
}
