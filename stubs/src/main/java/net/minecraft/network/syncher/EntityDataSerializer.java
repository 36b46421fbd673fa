// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void write(FriendlyByteBuf buf, T value);
    T read(FriendlyByteBuf buf);
    default T copy(T value) { return value; }
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<T>() {
            public void write(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
            public T read(FriendlyByteBuf buf) { return reader.apply(buf); }
        };
    }
}
