/*
 * Binds a command name to the prototype executor that ExecutorRepository clones for every client.
 */
package com.pridevia.lyra;

public class ExecutorPair{
    String cmd;
    Executor executor;

    public ExecutorPair(){}
    
    public ExecutorPair(String cmd, Executor executor) {
        this();
        setCmd(cmd);
        setExecutor(executor);
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
