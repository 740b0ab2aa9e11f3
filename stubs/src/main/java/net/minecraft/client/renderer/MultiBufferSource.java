// Stand-in for Minecraft 1.21.1's MultiBufferSource: a vertex buffer per render type; the stand-in's buffers count
// the vertices written into each type until the batch ends.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> open = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder buffer) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, ignored -> new Counter());
        }

        /** Ends every open batch: its state is set up and cleared, and its vertices are counted as drawn. */
        public void endBatch() {
            open.forEach((type, counter) -> {
                type.setupRenderState();
                drawn.merge(type.toString(), counter.vertices, Integer::sum);
                type.clearRenderState();
            });
            open.clear();
        }

        public void endBatch(RenderType type) {
            Counter counter = open.remove(type);
            if (counter != null) drawn.merge(type.toString(), counter.vertices, Integer::sum);
        }

        /** Vertices drawn so far, by render type name. */
        public Map<String, Integer> drawn() {
            return drawn;
        }
    }

    final class Counter implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
