// Stand-in for Minecraft 1.21.1's ClientLanguage: the translations of the chosen language, read from every pack's
// assets/<namespace>/lang/<language>.json, lower packs first.
package net.minecraft.client.resources.language;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private ClientLanguage(Map<String, String> entries) {
        super(entries);
    }

    /**
     * rightToLeft is ignored here, while the game keeps it as the language's default text
     * direction.
     */
    public static ClientLanguage loadFrom(ResourceManager resources, List<String> languages, boolean rightToLeft) {
        Map<String, String> entries = new HashMap<>();
        for (String language : languages) {
            String file = "lang/" + language + ".json";
            for (ResourceLocation id : resources.listResources("lang", id -> id.getPath().equals(file)).keySet()) {
                for (Resource resource : resources.getResourceStack(id)) {
                    try (Reader reader = resource.openAsReader()) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                            entries.put(entry.getKey(), entry.getValue().getAsString());
                    } catch (Exception unreadable) {
                        // A broken language file adds nothing, as in the game.
                    }
                }
            }
        }
        return new ClientLanguage(entries);
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return super.getOrDefault(key, fallback);
    }
}
