// Stand-in for the host's net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /** Every sound played on the client, oldest first (recorded, not heard). */
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    private final SoundEngine soundEngine = new SoundEngine();

    /** The resource reload at client start: opens the sound engine. */
    public void reload() { soundEngine.reload(); }

    public void play(SoundInstance sound) {
        played.add(sound);
        // The engine skips a sound whose volume is 0 unless it may start silent.
        if (sound.getVolume() == 0F && !sound.m_7767_()) return;
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        if (sound.isLooping() || sound instanceof TickableSoundInstance) active.add(sound);
    }

    public void m_120367_(SoundInstance sound) { play(sound); }

    public void stop(SoundInstance sound) { active.remove(sound); }

    public void m_120399_(SoundInstance sound) { stop(sound); }

    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    public boolean m_120403_(SoundInstance sound) { return isActive(sound); }

    public void stop() { active.clear(); }

    /** Ticks the tickable sounds and drops the stopped ones. */
    public void tick() {
        for (SoundInstance s : List.copyOf(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) active.remove(s);
            }
        }
    }
}
