/*
 * Stand-in for the promptlibrary's button listener, which no registry here serves.
 */
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
