/*
 * Turns a byte array into an audio stream, opens it on a new clip and starts it without waiting,
 * and a line listener releases the clip once playback ends.
 */
package org.daltenia.client.controls.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays a sound file (e.g. WAV) held in memory. The clip is closed when it has stopped.
 */
class CCSwingUtilSound
{
    static void playSound(byte[] i_bytes) throws Exception
    {
        // Null input plays nothing and throws nothing, while unreadable or unsupported audio data
        // surfaces as an exception from getAudioInputStream.
        if (i_bytes == null)
        {
            return;
        }
        AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(i_bytes)));
        final Clip clip = AudioSystem.getClip();
        // Registered before open and start, so even a very short clip's STOP event reaches it.
        clip.addLineListener(new LineListener()
        {
            public void update(LineEvent i_event)
            {
                if (i_event.getType() == LineEvent.Type.STOP)
                {
                    clip.close();
                }
            }
        });
        clip.open(ais);
        // Returns at once, and playback goes on in the background without blocking the caller.
        clip.start();
    }
}
