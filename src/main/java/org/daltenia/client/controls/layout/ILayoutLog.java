package org.daltenia.client.controls.layout;

/**
 * Marks the layouts of this package; they log their layout passes through SysOutMgr when it is
 * switched on.
 */
public interface ILayoutLog
{
}
