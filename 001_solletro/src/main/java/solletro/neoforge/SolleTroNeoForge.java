/*
 * Sets up the mod's client side under NeoForge. The constructor checks the physical side and, only
 * on a client, registers listeners on the mod bus for resource reloads and shader registration,
 * and listeners on the global NeoForge bus for ticks, logout and mouse clicks. It then initializes
 * the shared client code with the mod's version and loader name.
 */
package solletro.neoforge;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import solletro.client.MovesClient;
import solletro.client.PlayerAnimationEngine;
import solletro.client.render.PanelRenderTypes;
import solletro.client.tutorial.TutorialManager;
import solletro.client.update.UpdateNotification;

@Mod("punchy_moves")
public final class SolleTroNeoForge {
    public SolleTroNeoForge(IEventBus bus) {
        // Client-only types are referenced only inside the nested class, which is used only after
        // this check passes.
        if (FMLEnvironment.dist == Dist.CLIENT)
            Client.install(bus);
    }

    private static final class Client {
        static void install(IEventBus bus) {
            bus.addListener(Client::reload);
            bus.addListener(Client::shaders);
            // Events from here on go to the global game bus, not the mod bus that the two
            // listeners above use.
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> TutorialManager.tick());
            NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> PlayerAnimationEngine.clearPlayers());
            NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseButtonPressed.Pre.class,
                    e -> e.setCanceled(UpdateNotification.click(Minecraft.getInstance(), e.getMouseX(), e.getMouseY())));
            String version = ModList.get().getModContainerById("punchy_moves")
                    .map(container -> container.getModInfo().getVersion().toString()).orElse("");
            MovesClient.initialize(version, "neoforge");
        }

        static void reload(RegisterClientReloadListenersEvent e) {
            // The cast lets the method reference act as a reload listener that receives only the
            // resource manager.
            e.registerReloadListener((ResourceManagerReloadListener)MovesClient::reload);
        }

        static void shaders(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("punchy_moves", "entity_dither"),
                        DefaultVertexFormat.NEW_ENTITY), PanelRenderTypes::shader);
            } catch (IOException failure) {
                // The shader callback cannot throw IOException, so a load failure is rethrown
                // unchecked.
                throw new UncheckedIOException("Could not load Punchy panel shader", failure);
            }
        }
    }
}
