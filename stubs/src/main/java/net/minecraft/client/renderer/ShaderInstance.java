// Stand-in for Minecraft 1.21.1's ShaderInstance: reads a core shader's JSON and the programs it names from the
// resources (nothing is compiled: there is no GL).
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final List<String> attributes = new ArrayList<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
        this.name = id.toString();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        JsonObject json;
        try (Reader reader = read(resources, file).openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid shader " + file + ": " + invalid.getMessage(), invalid);
        }
        program(resources, id, json, "vertex", ".vsh");
        program(resources, id, json, "fragment", ".fsh");
        if (json.has("attributes")) json.getAsJsonArray("attributes").forEach(attribute -> attributes.add(attribute.getAsString()));
    }

    private static void program(ResourceProvider resources, ResourceLocation id, JsonObject json, String kind, String extension)
            throws IOException {
        if (!json.has(kind)) throw new IOException("Shader " + id + " names no " + kind + " program");
        ResourceLocation program = ResourceLocation.parse(json.get(kind).getAsString());
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(program.getNamespace(),
                "shaders/core/" + program.getPath() + extension);
        try (Reader reader = read(resources, file).openAsReader()) {
            // The stub only checks that the program file has at least one character; Minecraft
            // compiles the program with GL and fails on a compile error.
            if (reader.read() < 0) throw new IOException("Empty shader program " + file);
        }
    }

    private static Resource read(ResourceProvider resources, ResourceLocation file) throws IOException {
        return resources.getResource(file).orElseThrow(() -> new IOException("Missing shader file " + file));
    }

    public String getName() {
        return name;
    }

    /**
     * Nothing is released here; Minecraft's close frees the shader's GL program.
     */
    @Override
    public void close() {
    }
}
