// Stand-in for Minecraft 1.21.1's Minecraft: the client with its options, screens, player and level, ticked and
// rendered by the host (no window, no GL). The host builds one with a game directory and drives tick() and render().
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * Fixed to false here; the game sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    private final Window window = new Window(1280, 720);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private PackRepository resourcePackRepository = new PackRepository();
    private final ToastComponent toasts = new ToastComponent(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private InputType lastInputType = InputType.NONE;
    private Overlay overlay;
    private Entity cameraEntity;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, entityModels, itemRenderer);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Puts a local player into a level, as joining a world does. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.gameMode = new MultiPlayerGameMode(this, player.connection);
        level.addEntity(player);
    }

    /** Leaves the world, as disconnecting does: LoggingOut is posted, then the level and the player are dropped. */
    public void disconnect() {
        if (level != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    /** One client tick: queued tasks, the screen, the key bindings, the player and the level, then ClientTickEvent.Post. */
    public void tick() {
        runAllTasks();
        if (screen != null) screen.tick();
        if (overlay == null && screen == null && player != null) handleKeybinds();
        gameRenderer.tick();
        if (level != null) level.tickEntities();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        timer.advance(1.0F);
        runAllTasks();
    }

    /**
     * Only four key bindings are read here; the game also handles inventory, drop, chat, hotbar
     * slots and more.
     */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keySwapOffhand.consumeClick()) if (!player.isSpectator()) swapHands();
        while (options.keyUse.consumeClick()) startUseItem();
        if (!options.keyUse.isDown() && player.isUsingItem()) gameMode.releaseUsingItem(player);
    }

    /** The main-hand and off-hand stacks change places, as the server does on the swap request. */
    private void swapHands() {
        // The game's client only sends the swap request to the server; this stub swaps both stacks
        // locally at once.
        ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
        player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
    }

    private boolean startAttack() {
        // A block hit starts no block breaking here, unlike the game, which begins destroying the
        // targeted block.
        if (hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
        player.swing(InteractionHand.MAIN_HAND);
        return hitResult instanceof EntityHitResult;
    }

    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof EntityHitResult hit
                    && gameMode.interact(player, hit.getEntity(), hand).consumesAction()) return;
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit).consumesAction()) return;
            if (!player.getItemInHand(hand).isEmpty() && gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    /** One frame: the level and the entities in it, then the screen and the overlays. */
    public void render(float partialTick) {
        timer.setPartialTick(partialTick);
        gameRenderer.render(timer, true);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void setScreen(Screen next) {
        // No screen events are posted and a null screen stays null; the game shows the title
        // screen when no level is loaded.
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The host sets the manager the reload listeners ran over. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** The host sets the resource packs it started with. */
    public void setResourcePackRepository(PackRepository repository) {
        this.resourcePackRepository = repository;
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.toPath().resolve("resourcepacks");
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType type) {
        this.lastInputType = type;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    /** The stand-in has no glowing effect nor spectator outlines. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    /** Draws the current screen, as the frame's GUI pass does. */
    public void renderGui(GuiGraphics graphics, float partialTick) {
        int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        if (screen != null) screen.render(graphics, mouseX, mouseY, partialTick);
    }
}
