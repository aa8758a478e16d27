/*
 * Callback for downloads: a file name for each step, and a final completion.
 */
package com.tellelin;

public interface OnTaskCompleted
{
    void onTaskCompleted();
    void onStateChanged(String filename);
        
}
