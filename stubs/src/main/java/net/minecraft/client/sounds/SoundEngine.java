// Stand-in for the host's net.minecraft.client.sounds.SoundEngine.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

/**
 * Opens OpenAL (LWJGL's OpenAL Soft) as the game does: the default output device, a context made current for the
 * process, AL capabilities. One per process, as there is one game per process. Where there is no sound card, OpenAL
 * Soft's null output is chosen with ALSOFT_DRIVERS=null; if no device opens, sound stays off and the game goes on.
 */
public class SoundEngine {
    private static boolean tried;
    private static long device;
    private static long context;

    /** Loads the library on the first call; true while a device and context are open. */
    public static synchronized boolean loadLibrary() {
        if (!tried) {
            tried = true;
            try {
                device = ALC10.alcOpenDevice((ByteBuffer) null);
                if (device == 0L) throw new IllegalStateException("Failed to open OpenAL device");
                ALCCapabilities caps = ALC.createCapabilities(device);
                context = ALC10.alcCreateContext(device, (IntBuffer) null);
                if (context == 0L) throw new IllegalStateException("Failed to create OpenAL context");
                ALC10.alcMakeContextCurrent(context);
                AL.createCapabilities(caps);
            } catch (Throwable e) {
                System.err.println("[SoundEngine] Error starting SoundSystem. Turning off sounds & music: " + e);
                device = context = 0L;
            }
        }
        return context != 0L;
    }

    public static synchronized boolean isLoaded() { return context != 0L; }

    public void reload() { loadLibrary(); }
}
