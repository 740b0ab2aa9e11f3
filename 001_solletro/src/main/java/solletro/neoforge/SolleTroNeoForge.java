package solletro.neoforge;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import solletro.client.MovesClient;
import solletro.client.render.PanelRenderTypes;

@Mod("punchy_moves")
public final class SolleTroNeoForge {
    public SolleTroNeoForge(IEventBus bus) {
        if (FMLEnvironment.dist == Dist.CLIENT)
            Client.install(bus);
    }

    private static final class Client {
        static void install(IEventBus bus) {
            bus.addListener(Client::reload);
            bus.addListener(Client::shaders);
            String version = ModList.get().getModContainerById("punchy_moves")
                    .map(container -> container.getModInfo().getVersion().toString()).orElse("");
            MovesClient.initialize(version, "neoforge");
        }

        static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener)MovesClient::reload);
        }

        static void shaders(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("punchy_moves", "entity_dither"),
                        DefaultVertexFormat.NEW_ENTITY), PanelRenderTypes::shader);
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not load Punchy panel shader", failure);
            }
        }
    }
}
