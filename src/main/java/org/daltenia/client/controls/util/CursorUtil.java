/*
 * Two cursors looked up once at class load and shared by every user.
 */
package org.daltenia.client.controls.util;

import java.awt.Cursor;

/**
 * Shared cursor instances.
 */
public class CursorUtil
{
    public static final Cursor CURSOR_DEFAULT = Cursor.getDefaultCursor();

    public static final Cursor CURSOR_HAND = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
}
