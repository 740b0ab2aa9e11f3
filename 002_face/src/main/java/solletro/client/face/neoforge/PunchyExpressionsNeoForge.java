package solletro.client.face.neoforge;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import solletro.client.face.FaceLayer;
import solletro.client.face.PunchyExpressions;

/**
 * The NeoForge loader entry point. On the client it registers the reload
 * listener and the face layer on every player renderer, and starts the mod.
 */
@Mod("punchy_expressions")
public final class PunchyExpressionsNeoForge {

    public PunchyExpressionsNeoForge(IEventBus bus) {
        // Client is only loaded once install is called, so a dedicated server never touches its
        // client-only types and this constructor does nothing there.
        if (FMLEnvironment.dist == Dist.CLIENT) Client.install(bus);
    }

    private static final class Client {

        static void install(IEventBus bus) {
            bus.addListener(Client::reload);
            bus.addListener(Client::layers);
            PunchyExpressions.start();
        }

        static void reload(RegisterClientReloadListenersEvent e) {
            // The cast makes the method reference a single-method resource reload listener, so
            // PunchyExpressions.reload runs on every client resource reload.
            e.registerReloadListener((ResourceManagerReloadListener) PunchyExpressions::reload);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        static void layers(EntityRenderersEvent.AddLayers e) {
            // Every skin model, so both the default and slim renderers get the layer.
            for (PlayerSkin.Model skin : e.getSkins()) {
                // getSkin's declared type does not match PlayerRenderer, hence the cast through
                // Object; with the raw parent on the next line, this is why unchecked warnings are
                // suppressed. A model with no renderer is skipped.
                PlayerRenderer renderer = (PlayerRenderer) (Object) e.getSkin(skin);
                if (renderer != null) renderer.addLayer(new FaceLayer((RenderLayerParent) renderer));
            }
        }
    }
}
