// Stand-in for Minecraft 1.21.1's MultiBufferSource: a vertex buffer per render type; the stand-in's buffers count
// the vertices written into each type until the batch ends, and keep the positions of each type's last batch.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> open = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();
        private final Map<String, List<Vector3f>> lastBatch = new LinkedHashMap<>();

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
                drawn.merge(type.toString(), counter.positions.size(), Integer::sum);
                lastBatch.put(type.toString(), counter.positions);
                type.clearRenderState();
            });
            open.clear();
        }

        /** Vertices drawn so far, by render type name. */
        public Map<String, Integer> drawn() {
            return drawn;
        }

        /** The vertex positions (as drawn, through the pose) of the last batch of this render type name. */
        public List<Vector3f> lastBatch(String type) {
            return lastBatch.getOrDefault(type, List.of());
        }
    }

    final class Counter implements VertexConsumer {
        final List<Vector3f> positions = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            positions.add(new Vector3f(x, y, z));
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
