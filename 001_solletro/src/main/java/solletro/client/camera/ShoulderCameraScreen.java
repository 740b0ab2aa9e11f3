/*
 * Builds a three-page settings screen: camera position sliders, a scrolling list of feature
 * toggles, and a read-only list of emote shortcuts. init() creates every widget for all pages at
 * once and records page-specific ones in a map. applyVisibility() then shows or hides widgets
 * based on the current page, the per-page scroll offsets and whether a slider is being dragged.
 * render() reapplies visibility every frame and draws each widget in a custom style instead of
 * letting the widgets draw themselves. Pressing a slider isolates it on screen until the mouse is
 * released, which saves the settings; toggles, closing and removal of the screen also save.
 */
package solletro.client.camera;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import solletro.client.PlayerAnimationEngine;
import solletro.client.compat.CombatAnimationSettings;
import solletro.client.compat.SpatialGuiSettings;
import solletro.client.emote.EmoteKeybindManager;
import solletro.client.tutorial.TutorialScreen;
import solletro.client.ui.GoldUi;
import solletro.client.ui.PortScreen;
import solletro.client.ui.input.MouseButtonEvent;

/**
 * Every widget is drawn by this class's own render code, so changing a widget's look means editing
 * drawButton or CameraSlider.drawStyled, not the widget itself.
 */
public final class ShoulderCameraScreen extends PortScreen {
    /**
     * Each label is a translation key suffix that gets the "punchy_moves." prefix; text() resolves
     * it again on every call, so it follows language changes.
     */
    private enum Page {
        CAMERA("ui.camera"), MISC("ui.misc"), SHORTCUTS("ui.shortcuts");
        private final String label;
        Page(String label){this.label=label;}
        String text(){return Component.translatable("punchy_moves."+label).getString();}
    }

    /**
     * The MAX_VISIBLE values set the size of each page's scroll window. Features move by
     * FEATURE_HEIGHT+FEATURE_GAP = 46 px per row and camera sliders by
     * CAMERA_SLIDER_HEIGHT+CAMERA_SLIDER_GAP = 36 px per row.
     */
    private static final int MAX_VISIBLE_SHORTCUTS = 10;
    private static final int MAX_VISIBLE_FEATURES = 4;
    private static final int MAX_VISIBLE_CAMERA_SLIDERS = 4;
    private static final int FEATURE_HEIGHT = 42;
    private static final int FEATURE_GAP = 4;
    private static final int CAMERA_SLIDER_HEIGHT = 34;
    private static final int CAMERA_SLIDER_GAP = 2;
    /**
     * Width taken from the shortcut rows' right edge, only when the shortcut list overflows, so
     * the scrollbar does not cover the keycaps.
     */
    private static final int SCROLLBAR_GUTTER = 14;
    private static final int TITLE_H = 33;

    private final Screen parent;
    private final List<AbstractWidget> widgets=new ArrayList<>();
    private final List<CameraSlider> sliders=new ArrayList<>();
    /**
     * A widget with no entry here (close, navigation, replay, reset, done) shows on every page.
     */
    private final Map<AbstractWidget,Page> pages=new HashMap<>();
    private final Map<Page,Button> navigation=new EnumMap<>(Page.class);
    private final List<FeatureToggle> featureToggles=new ArrayList<>();
    private Page page=Page.CAMERA;
    /**
     * While non-null, only this slider is visible and active, and render draws it alone over the
     * world with no panel behind it.
     */
    private CameraSlider activeSlider;
    private Button enabledButton;
    private Button closeButton;
    private Button doneButton;
    private Button keybindsButton;
    /**
     * Scroll offsets are the index of the first visible row. A grab offset is the distance from
     * the thumb's top to the cursor when the drag began.
     */
    private int shortcutScroll;
    private int cameraSliderScroll;
    private boolean draggingShortcutScrollbar;
    /**
     * Fields are not reset in init(), so each page keeps its scroll position across rebuilds;
     * applyVisibility clamps them again.
     */
    private double shortcutScrollbarGrabOffset;
    private boolean draggingCameraSliderScrollbar;
    private double cameraSliderScrollbarGrabOffset;
    private int featureScroll;
    private boolean draggingFeatureScrollbar;
    private double featureScrollbarGrabOffset;
    private boolean menuFont;

    // Layout geometry recomputed in init().
    private int left, top, right, bottom, divider, contentX, contentWidth, controlsY;

    public ShoulderCameraScreen(Screen parent){super(Component.literal("Punchy Moves"));this.parent=parent;}
    /**
     * "POSITION" is treated as the camera page. Any other string goes to Page.valueOf, which
     * throws for a name that is not a constant and for null.
     */
    public ShoulderCameraScreen(Screen parent,String initialPage){this(parent);page="POSITION".equals(initialPage)?Page.CAMERA:Page.valueOf(initialPage);}

    /**
     * Can run more than once, including from resetValues. That is why every list, map and drag
     * flag is cleared first: otherwise widgets would be duplicated and a stale activeSlider would
     * hide the rebuilt ones.
     */
    @Override protected void init(){
        clearWidgets(); setFocused(null);
        widgets.clear(); sliders.clear(); pages.clear(); navigation.clear(); featureToggles.clear();
        activeSlider=null; draggingShortcutScrollbar=false; draggingCameraSliderScrollbar=false; draggingFeatureScrollbar=false;
        menuFont=GoldUi.menuFont();

        // The panel is capped at 560x294 and keeps a 6 px margin on small windows. Example: width
        // 854 gives panelWidth 560, left 147, right 707, sidebar 138, divider 285, contentX 297,
        // contentWidth 398.
        int panelWidth=Math.min(560,width-12), panelHeight=Math.min(294,height-12);
        left=(width-panelWidth)/2; top=(height-panelHeight)/2; right=left+panelWidth; bottom=top+panelHeight;
        int sidebarWidth=panelWidth<420?100:138;
        divider=left+sidebarWidth;
        contentX=divider+12;
        contentWidth=right-contentX-12;
        controlsY=top+70;

        closeButton=add(Button.builder(Component.translatable("punchy_moves.ui.close"),b->onClose()).pos(right-29,top+5).size(24,22).build(),null);
        int y=top+61;
        for(Page p:Page.values()){
            // The navigation buttons are stacked 34 px apart. Switching page also clears
            // activeSlider so the new page is not stuck showing a lone slider.
            navigation.put(p,add(Button.builder(Component.literal(p.text()),b->{page=p;activeSlider=null;applyVisibility();}).pos(left+6,y).size(sidebarWidth-12,30).build(),null));
            y+=34;
        }

        // The button's label is refreshed right after the toggle. The lambda reads the
        // enabledButton field, which is already assigned by the time any click arrives.
        enabledButton=add(Button.builder(enabledLabel(),b->{
            boolean on=!ShoulderCameraSettings.enabled();
            ShoulderCameraController.setEnabledFromEditor(on);
            enabledButton.setMessage(enabledLabel());
            ShoulderCameraSettings.save();
        }).pos(contentX,controlsY).size(contentWidth,40).build(),Page.CAMERA);
        // This screen is passed as the tutorial's parent so the tutorial can return here.
        add(Button.builder(Component.translatable("punchy_moves.ui.replay"),
                b->minecraft.setScreen(new TutorialScreen(this))).pos(left+6,bottom-62).size(sidebarWidth-12,26).build(),null);

        // Every slider starts at the same y. applyVisibility moves them into place for the current
        // cameraSliderScroll; with six sliders and four visible, the scroll range is 0..2.
        int sy=controlsY+44;
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.horizontal").getString(),-2F,2F,ShoulderCameraSettings.horizontal(),ShoulderCameraSettings.DEFAULT_HORIZONTAL,ShoulderCameraSettings::setHorizontal);
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.vertical").getString(),-1.5F,2F,ShoulderCameraSettings.vertical(),ShoulderCameraSettings.DEFAULT_VERTICAL,ShoulderCameraSettings::setVertical);
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.depth").getString(),1F,8F,ShoulderCameraSettings.depth(),ShoulderCameraSettings.DEFAULT_DEPTH,ShoulderCameraSettings::setDepth);
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.fov").getString(),30F,110F,ShoulderCameraSettings.fov(),ShoulderCameraSettings.DEFAULT_FOV,ShoulderCameraSettings::setFov);
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.rotation_yaw").getString(),-30F,30F,ShoulderCameraSettings.rotationYaw(),ShoulderCameraSettings.DEFAULT_ROTATION_YAW,ShoulderCameraSettings::setRotationYaw);
        addSlider(Page.CAMERA,sy,CAMERA_SLIDER_HEIGHT,Component.translatable("punchy_moves.ui.rotation_pitch").getString(),-30F,30F,ShoulderCameraSettings.rotationPitch(),ShoulderCameraSettings.DEFAULT_ROTATION_PITCH,ShoulderCameraSettings::setRotationPitch);

        // These y values lay the toggles out 46 px apart, but applyVisibility rewrites the y of
        // the visible ones relative to featureScroll. With ten toggles and four visible, the
        // scroll range is 0..6.
        int fy=controlsY;
        addFeature(fy,"misc.fence",ShoulderCameraSettings::fenceCamera,ShoulderCameraSettings::setFenceCamera);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.ladder_camera",ShoulderCameraSettings::ladderCamera,ShoulderCameraSettings::setLadderCamera);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.proximity",ShoulderCameraSettings::proximityCamera,ShoulderCameraSettings::setProximityCamera);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.elytra",ShoulderCameraSettings::elytraCamera,ShoulderCameraSettings::setElytraCamera);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.map_camera",ShoulderCameraSettings::mapCamera,ShoulderCameraSettings::setMapCamera);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.bow_and_crossbow_camera_fix",ShoulderCameraSettings::bowAndCrossbowCameraFix,ShoulderCameraSettings::setBowAndCrossbowCameraFix);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.spear_and_trident_camera_fix",ShoulderCameraSettings::spearAndTridentCameraFix,ShoulderCameraSettings::setSpearAndTridentCameraFix);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.ladder_lock",ShoulderCameraSettings::ladderBodyLock,ShoulderCameraSettings::setLadderBodyLock);
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        // For these two rows the setter ignores the requested boolean and advances a mode cycle
        // instead. The on/off state shown comes from the engine or from the current mode.
        addFeature(fy,"misc.better_combat",PlayerAnimationEngine::isBetterCombatOverrideEnabled,b->CombatAnimationSettings.cycle());
        fy+=FEATURE_HEIGHT+FEATURE_GAP;
        addFeature(fy,"misc.spatial_gui",()->SpatialGuiSettings.mode().on(),b->SpatialGuiSettings.cycle());

        // This button's y also marks the lower edge of the shortcut list, its scrollbar and its
        // wheel-scroll area.
        keybindsButton=add(Button.builder(Component.translatable("punchy_moves.ui.open_controls"),b->{ if(minecraft!=null) minecraft.setScreen(new KeyBindsScreen(this,minecraft.options)); }).pos(contentX,bottom-64).size(contentWidth,26).build(),Page.SHORTCUTS);
        add(Button.builder(Component.translatable("punchy_moves.ui.reset"),b->resetValues()).pos(left+6,bottom-32).size(sidebarWidth-12,26).build(),null);
        doneButton=add(Button.builder(Component.translatable("punchy_moves.ui.done"),b->onClose()).pos(contentX,bottom-32).size(contentWidth,26).build(),null);
        // Needed once here so the first frame and any input before it see the correct visibility.
        applyVisibility();
    }

    /**
     * Registering with the Screen lets the widget receive input and focus. The widgets list keeps
     * the order used for custom drawing, and a null owner means the widget shows on every page.
     */
    private <T extends AbstractWidget> T add(T w,Page owner){addRenderableWidget(w);widgets.add(w);if(owner!=null)pages.put(w,owner);return w;}
    /**
     * Width is reduced by 14 px to leave room for the scrollbar. setFloat runs after construction
     * because the constructor starts the slider at normalized 0.
     */
    private void addSlider(Page owner,int y,int h,String label,float min,float max,float value,float defaultValue,Consumer<Float> changed){CameraSlider slider=new CameraSlider(contentX,y,contentWidth-14,h,label,min,max,defaultValue,changed);slider.setFloat(value);sliders.add(slider);add(slider,owner);} 
    /**
     * A click writes the negation of the current state and then saves; the empty message is fine
     * because drawFeatureToggle draws the row's text.
     */
    private void addFeature(int y,String key,BooleanSupplier state,Consumer<Boolean> changed){Button button=add(Button.builder(Component.empty(),b->{changed.accept(!state.getAsBoolean());ShoulderCameraSettings.save();}).pos(contentX,y).size(contentWidth-14,FEATURE_HEIGHT).build(),Page.MISC);featureToggles.add(new FeatureToggle(button,key,state));} 

    /**
     * Three passes in order: page membership first, then the feature window, then the slider
     * window. Each later pass overrides the flags set by the earlier ones. Example: featureScroll
     * 2 shows toggles 2 to 5, with toggle 3 at controlsY+46.
     */
    private void applyVisibility(){
        for(AbstractWidget widget:widgets){
            // With a slider being dragged, every other widget is hidden, including close and done,
            // so no stray click can hit them.
            boolean visible=activeSlider!=null?widget==activeSlider:!pages.containsKey(widget)||pages.get(widget)==page;
            widget.visible=visible;
            widget.active=visible;
        }
        // The clamp keeps offsets valid if the lists shrink after a rebuild.
        int maxScroll=Math.max(0,featureToggles.size()-MAX_VISIBLE_FEATURES);
        featureScroll=Mth.clamp(featureScroll,0,maxScroll);
        for(int i=0;i<featureToggles.size();i++){
            Button button=featureToggles.get(i).button();
            boolean visible=activeSlider==null&&page==Page.MISC&&i>=featureScroll&&i<featureScroll+MAX_VISIBLE_FEATURES;
            button.visible=visible;button.active=visible;
            if(visible)button.setY(controlsY+(i-featureScroll)*(FEATURE_HEIGHT+FEATURE_GAP));
        }
        // Skipped while dragging so the first pass's "only the active slider" result stands and
        // the dragged slider keeps its y.
        if(activeSlider==null){
            int maxCameraScroll=Math.max(0,sliders.size()-MAX_VISIBLE_CAMERA_SLIDERS);
            cameraSliderScroll=Mth.clamp(cameraSliderScroll,0,maxCameraScroll);
            for(int i=0;i<sliders.size();i++){
                CameraSlider slider=sliders.get(i);
                boolean visible=page==Page.CAMERA&&i>=cameraSliderScroll&&i<cameraSliderScroll+MAX_VISIBLE_CAMERA_SLIDERS;
                slider.visible=visible;slider.active=visible;
                if(visible)slider.setY(controlsY+44+(i-cameraSliderScroll)*(CAMERA_SLIDER_HEIGHT+CAMERA_SLIDER_GAP));
            }
        }
    }

    /**
     * Returning false keeps singleplayer running while the screen is open, so camera changes show
     * live.
     */
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Saves before leaving. Goes back to the parent only when one was given and the client is
     * available; otherwise falls back to the default close.
     */
    @Override public void onClose(){ShoulderCameraSettings.save();if(minecraft!=null&&parent!=null)minecraft.setScreen(parent);else super.onClose();}
    /**
     * Also saves here, so leaving for the tutorial or key binds screen, or any other removal,
     * keeps the edits.
     */
    @Override public void removed(){ShoulderCameraSettings.save();super.removed();}

    /**
     * Visibility is recomputed each frame so scroll offsets stay clamped and the slider window
     * follows page changes. The framework's widget rendering is bypassed in favour of the loops
     * below.
     */
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){
        applyVisibility();
        if(activeSlider!=null){
            activeSlider.drawStyled(g,mouseX,mouseY,true);
            return;
        }
        // The dim overlay is drawn here because both background hooks are overridden to do
        // nothing.
        g.fill(0,0,width,height,0x8C000000);
        GoldUi.window(g,left,top,right,bottom,TITLE_H,0xFF48494A);
        g.fill(left+1,top+TITLE_H,divider,bottom-1,0xFF313233);
        GoldUi.vgroove(g,divider,top+TITLE_H,bottom-1);
        Component headingText=GoldUi.heading(title.getString(),menuFont);
        GoldUi.drawInk(g,font,headingText,(left+right-font.width(headingText))/2,top+12,0xFF1E1E1F);
        String settingsLabel=Component.translatable("punchy_moves.ui.settings").getString().toUpperCase(Locale.ROOT);
        g.drawString(font,GoldUi.ellipsize(font,settingsLabel,divider-left-16),left+10,top+45,0xFFBDBDBD,false);
        g.drawString(font,GoldUi.heading(page.text(),menuFont),contentX,top+46,0xFFFFFFFF,false);
        GoldUi.groove(g,contentX,right-12,top+61);
        // Shortcut rows are drawn before the widget loop so the key binds button paints over them.
        if(page==Page.SHORTCUTS)drawShortcuts(g);
        for(AbstractWidget widget:widgets){
            if(!widget.visible)continue;
            if(widget instanceof CameraSlider slider)slider.drawStyled(g,mouseX,mouseY,false);
            else if(widget instanceof Button button)drawButton(g,button,mouseX,mouseY);
        }
        if(page==Page.CAMERA)drawCameraSliderScrollbar(g);
        if(page==Page.MISC)drawFeatureScrollbar(g);
    }

    @Override public void renderBackground(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){}
    @Override public void renderTransparentBackground(GuiGraphics graphics){}

    /**
     * Feature toggles are checked first because they are also plain Buttons and would otherwise
     * get the generic button style.
     */
    private void drawButton(GuiGraphics g,Button button,int mouseX,int mouseY){
        boolean hovered=button.isMouseOver(mouseX,mouseY),focused=button.isFocused();
        int x=button.getX(),y=button.getY(),w=button.getWidth(),h=button.getHeight();
        FeatureToggle feature=featureToggle(button);
        if(feature!=null){
            drawFeatureToggle(g,feature,hovered,focused);
        }else if(button==enabledButton){
            String label=Component.translatable("punchy_moves.ui.custom_camera").getString();
            drawRow(g,x,y,w,h,label,null,null,ShoulderCameraSettings.enabled(),hovered,focused);
        }else if(navigation.containsValue(button)){
            GoldUi.tab(g,font,x,y,w,h,button.getMessage().getString(),button==navigation.get(page),hovered);
            if(focused)GoldUi.focusRing(g,x,y,x+w,y+h);
        }else if(button==closeButton){
            if(hovered||focused)g.fill(x,y,x+w,y+h,0xFFB1B2B5);
            // The close glyph is two diagonals of 2x2 squares over eight steps, giving a roughly
            // 10x10 X centred on the button.
            int cx=x+w/2-4,cy=y+h/2-5;
            for(int i=0;i<8;i++){
                g.fill(cx+i,cy+i,cx+i+2,cy+i+2,0xFF1E1E1F);
                g.fill(cx+(7-i),cy+i,cx+(9-i),cy+i+2,0xFF1E1E1F);
            }
        }else{
            // Only the done button gets the primary style and heading font; reset and the other
            // buttons use the normal look.
            boolean primary=button==doneButton;
            Component label=primary?GoldUi.heading(button.getMessage().getString(),menuFont):button.getMessage();
            GoldUi.button(g,font,x,y,w,h,label,primary,hovered,button.active);
            if(focused)GoldUi.focusRing(g,x,y,x+w,y+h);
        }
    }

    /**
     * Linear search over the ten toggles, run per button per frame; it returns null for buttons
     * that are not feature rows.
     */
    private FeatureToggle featureToggle(Button button){
        for(FeatureToggle toggle:featureToggles)if(toggle.button()==button)return toggle;
        return null;
    }

    private void drawFeatureToggle(GuiGraphics g,FeatureToggle toggle,boolean hovered,boolean focused){
        Button button=toggle.button();
        boolean state=toggle.enabled().getAsBoolean();
        String title=Component.translatable("punchy_moves."+toggle.key()+".title").getString();
        String description=Component.translatable("punchy_moves."+toggle.key()+".description").getString();
        String status=null;
        // The better-combat row shows its mode with the on/off word passed in as a translation
        // argument. The spatial-gui row shows only its mode name.
        if(toggle.key().equals("misc.better_combat")){
            String on=Component.translatable(state?"punchy_moves.ui.on":"punchy_moves.ui.off").getString();
            String mode=CombatAnimationSettings.mode().name().toLowerCase(Locale.ROOT);
            status=Component.translatable("punchy_moves.misc.better_combat.mode."+mode,on).getString();
        }else if(toggle.key().equals("misc.spatial_gui")){
            status=Component.translatable("punchy_moves.misc.spatial_gui.mode."+SpatialGuiSettings.mode().name().toLowerCase(Locale.ROOT)).getString();
        }
        drawRow(g,button.getX(),button.getY(),button.getWidth(),button.getHeight(),title,description,status,state,hovered,focused);
    }

    /**
     * The toggle is placed at the right edge. The optional status is right-aligned next to it, and
     * the title and description use what is left. Example: with 200 px between x and textRight,
     * the status is cut to at most 100 px and the title keeps 200 minus the status width minus 16.
     */
    private void drawRow(GuiGraphics g,int x,int y,int w,int h,String title,String description,String status,boolean state,boolean hovered,boolean focused){
        if(hovered)g.fill(x,y,x+w,y+h,0xFF505152);
        int toggleX=x+w-GoldUi.TOGGLE_W-8;
        GoldUi.toggle(g,toggleX,y+(h-GoldUi.KNOB_H)/2,state,hovered);
        int textRight=toggleX-8;
        if(status!=null){
            String limited=GoldUi.ellipsize(font,status,Math.max(0,(textRight-x)/2));
            int statusWidth=font.width(limited);
            g.drawString(font,limited,textRight-statusWidth,y+(h-8)/2,0xFFBDBDBD,false);
            textRight-=statusWidth+8;
        }

        int textWidth=Math.max(0,textRight-x-8);
        // A row with no description centres its single line using the 8 px text height; otherwise
        // title and description sit just above and below the middle.
        if(description==null)g.drawString(font,GoldUi.ellipsize(font,title,textWidth),x+8,y+(h-8)/2,0xFFFFFFFF,false);
        else{
            g.drawString(font,GoldUi.ellipsize(font,title,textWidth),x+8,y+h/2-10,0xFFFFFFFF,false);
            g.drawString(font,GoldUi.ellipsize(font,description,textWidth),x+8,y+h/2+2,0xFFD4D4D4,false);
        }
        // The separator sits 1 px below the row, in the gap before the next row.
        GoldUi.groove(g,x,x+w,y+h+1);
        if(focused)GoldUi.focusRing(g,x,y,x+w,y+h);
    }

    /**
     * Skipped when all toggles fit, matching the click and scroll handlers, which also need
     * overflow.
     */
    private void drawFeatureScrollbar(GuiGraphics g){
        if(featureToggles.size()<=MAX_VISIBLE_FEATURES)return;
        Scrollbar scrollbar=featureScrollbar();
        GoldUi.scrollbar(g,scrollbar.x(),scrollbar.top(),scrollbar.bottom(),scrollbar.width(),scrollbar.thumbTop(),scrollbar.thumbBottom(),draggingFeatureScrollbar);
    }

    private void drawCameraSliderScrollbar(GuiGraphics g){
        if(sliders.size()<=MAX_VISIBLE_CAMERA_SLIDERS)return;
        Scrollbar scrollbar=cameraSliderScrollbar();
        GoldUi.scrollbar(g,scrollbar.x(),scrollbar.top(),scrollbar.bottom(),scrollbar.width(),scrollbar.thumbTop(),scrollbar.thumbBottom(),draggingCameraSliderScrollbar);
    }

    /**
     * Shared by drawing and hit testing so the two always agree. Example: track 34*4+6 = 142,
     * thumb max(18, 142*4/6) = 94, travel 48, max 2; scroll 1 puts thumbTop at top+24. max is at
     * least 1 to avoid dividing by zero.
     */
    private Scrollbar cameraSliderScrollbar(){
        int total=sliders.size(),visible=MAX_VISIBLE_CAMERA_SLIDERS,max=Math.max(1,total-visible);
        int x=contentX+contentWidth-9,top=controlsY+44,bottom=top+CAMERA_SLIDER_HEIGHT*MAX_VISIBLE_CAMERA_SLIDERS+6;
        int track=bottom-top,thumb=Math.max(18,track*visible/total),travel=Math.max(1,track-thumb);
        int thumbTop=top+Math.round(travel*((float)cameraSliderScroll/max));
        return new Scrollbar(x,top,bottom,8,thumbTop,thumbTop+thumb);
    }

    /**
     * Track is 42*4+4*3 = 180 px. With ten toggles the thumb is max(18, 72) = 72, travel is 108
     * and max is 6, so scroll 3 puts thumbTop at top+54.
     */
    private Scrollbar featureScrollbar(){
        int total=featureToggles.size(),visible=MAX_VISIBLE_FEATURES,max=Math.max(1,total-visible);
        int x=contentX+contentWidth-9,top=controlsY,bottom=controlsY+FEATURE_HEIGHT*MAX_VISIBLE_FEATURES+FEATURE_GAP*(MAX_VISIBLE_FEATURES-1);
        int track=bottom-top,thumb=Math.max(18,track*visible/total),travel=Math.max(1,track-thumb);
        int thumbTop=top+Math.round(travel*((float)featureScroll/max));
        return new Scrollbar(x,top,bottom,8,thumbTop,thumbTop+thumb);
    }

    /**
     * The shortcut list is read again each frame and the scroll is clamped here, because the list
     * can change while the screen is open and nothing else keeps this offset in range.
     */
    private void drawShortcuts(GuiGraphics g){
        List<EmoteKeybindManager.Shortcut> shortcuts=EmoteKeybindManager.shortcuts();
        if(shortcuts.isEmpty()){g.drawString(font,Component.translatable("punchy_moves.ui.no_shortcuts"),contentX,controlsY+4,0xFFD4D4D4,false);return;}

        int maxScroll=Math.max(0,shortcuts.size()-MAX_VISIBLE_SHORTCUTS);
        shortcutScroll=Mth.clamp(shortcutScroll,0,maxScroll);
        int visibleRows=Math.min(MAX_VISIBLE_SHORTCUTS,shortcuts.size());
        // Row height is the space above the key binds button split into ten, at least 12. Example:
        // panel height 294 gives 294-64-70-4 = 156, so rows are 15 px.
        int availableHeight=Math.max(1,keybindsButton.getY()-controlsY-4);
        int rowHeight=Math.max(12,availableHeight/MAX_VISIBLE_SHORTCUTS);
        int rowRight=contentX+contentWidth-(maxScroll>0?SCROLLBAR_GUTTER:0);
        // The keycap takes a third of the content width, bounded to 72..104 px; contentWidth 398
        // gives 104.
        int keyWidth=Math.min(104,Math.max(72,contentWidth/3));
        int keyX=rowRight-keyWidth;

        for(int i=0;i<visibleRows;i++){
            // shortcutScroll+i stays in bounds because the clamp keeps shortcutScroll at or below
            // size-10 whenever ten rows are shown.
            EmoteKeybindManager.Shortcut shortcut=shortcuts.get(shortcutScroll+i);
            int rowY=controlsY+i*rowHeight;
            // Every second row gets a faint band for readability.
            if(i%2==1)g.fill(contentX,rowY,rowRight,rowY+rowHeight-1,0x1A000000);

            String label=GoldUi.ellipsize(font,shortcut.label(),keyX-contentX-8);
            g.drawString(font,label,contentX+4,rowY+Math.max(1,(rowHeight-9)/2),0xFFFFFFFF,false);
            GoldUi.keycap(g,font,keyX,rowY+1,keyWidth,rowHeight-2,shortcut.mapping().getTranslatedKeyMessage().getString());
        }

        if(maxScroll>0){
            Scrollbar scrollbar=shortcutScrollbar(shortcuts.size());
            GoldUi.scrollbar(g,scrollbar.x(),scrollbar.top(),scrollbar.bottom(),scrollbar.width(),scrollbar.thumbTop(),scrollbar.thumbBottom(),draggingShortcutScrollbar);
        }
    }

    /**
     * The track runs from controlsY to 4 px above the key binds button; the thumb shrinks as
     * shortcuts grow, but never below 18 px.
     */
    private Scrollbar shortcutScrollbar(int totalShortcuts){
        int maxScroll=Math.max(1,totalShortcuts-MAX_VISIBLE_SHORTCUTS);
        int x=contentX+contentWidth-9,top=controlsY,bottom=keybindsButton.getY()-4;
        int track=Math.max(1,bottom-top),thumb=Math.max(18,track*MAX_VISIBLE_SHORTCUTS/totalShortcuts),travel=Math.max(1,track-thumb);
        int thumbTop=top+Math.round(travel*((float)shortcutScroll/maxScroll));
        return new Scrollbar(x,top,bottom,8,thumbTop,thumbTop+thumb);
    }

    /**
     * Scrollbar hits are tested before the normal dispatch so a press on a track is not also
     * delivered to a widget beneath it. Pressing on the thumb keeps the cursor's offset within it.
     * Pressing elsewhere on the track centres the thumb on the cursor.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick){
        if(page==Page.CAMERA&&activeSlider==null&&event.button()==0&&sliders.size()>MAX_VISIBLE_CAMERA_SLIDERS){
            Scrollbar scrollbar=cameraSliderScrollbar();
            if(scrollbar.contains(event.x(),event.y())){
                draggingCameraSliderScrollbar=true;
                cameraSliderScrollbarGrabOffset=event.y()>=scrollbar.thumbTop()&&event.y()<=scrollbar.thumbBottom()?event.y()-scrollbar.thumbTop():(scrollbar.thumbBottom()-scrollbar.thumbTop())/2D;
                updateCameraSliderScrollFromMouse(event.y(),scrollbar);return true;
            }
        }
        if(page==Page.MISC&&activeSlider==null&&event.button()==0&&featureToggles.size()>MAX_VISIBLE_FEATURES){
            Scrollbar scrollbar=featureScrollbar();
            if(scrollbar.contains(event.x(),event.y())){
                draggingFeatureScrollbar=true;
                featureScrollbarGrabOffset=event.y()>=scrollbar.thumbTop()&&event.y()<=scrollbar.thumbBottom()?event.y()-scrollbar.thumbTop():(scrollbar.thumbBottom()-scrollbar.thumbTop())/2D;
                updateFeatureScrollFromMouse(event.y(),scrollbar);return true;
            }
        }
        if(page==Page.SHORTCUTS&&activeSlider==null&&event.button()==0&&EmoteKeybindManager.shortcuts().size()>MAX_VISIBLE_SHORTCUTS){
            Scrollbar scrollbar=shortcutScrollbar(EmoteKeybindManager.shortcuts().size());
            if(scrollbar.contains(event.x(),event.y())){
                draggingShortcutScrollbar=true;
                shortcutScrollbarGrabOffset=event.y()>=scrollbar.thumbTop()&&event.y()<=scrollbar.thumbBottom()?event.y()-scrollbar.thumbTop():(scrollbar.thumbBottom()-scrollbar.thumbTop())/2D;
                updateShortcutScrollFromMouse(event.y(),scrollbar);return true;
            }
        }
        boolean handled=super.mouseClicked(event, doubleClick);
        // After a handled left click over a visible slider, that slider becomes active and
        // everything else is hidden until release.
        if(handled&&event.button()==0)for(CameraSlider slider:sliders)if(slider.visible&&slider.isMouseOver(event.x(),event.y())){activeSlider=slider;applyVisibility();break;}
        return handled;
    }

    /**
     * The drag flags set by mouseClicked send motion to the matching scroll update. The scrollbar
     * is rebuilt on each call so it reflects the current geometry.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY){
        if(draggingCameraSliderScrollbar&&event.button()==0){updateCameraSliderScrollFromMouse(event.y(),cameraSliderScrollbar());return true;}
        if(draggingFeatureScrollbar&&event.button()==0){updateFeatureScrollFromMouse(event.y(),featureScrollbar());return true;}
        if(draggingShortcutScrollbar&&event.button()==0){updateShortcutScrollFromMouse(event.y(),shortcutScrollbar(EmoteKeybindManager.shortcuts().size()));return true;}
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Each wheel event moves exactly one row, whatever its magnitude; a positive amount scrolls
     * toward the top. Each page has its own hit area, and the shortcut area stops at the key binds
     * button.
     */
    @Override public boolean mouseScrolled(double mouseX,double mouseY,double horizontalAmount,double verticalAmount){
        if(page==Page.CAMERA&&activeSlider==null&&mouseX>=contentX&&mouseX<=contentX+contentWidth&&mouseY>=controlsY+44&&mouseY<bottom-38){
            int max=Math.max(0,sliders.size()-MAX_VISIBLE_CAMERA_SLIDERS);
            if(max>0&&verticalAmount!=0){cameraSliderScroll=Mth.clamp(cameraSliderScroll-(verticalAmount>0?1:-1),0,max);applyVisibility();return true;}
        }
        if(page==Page.MISC&&activeSlider==null&&mouseX>=contentX&&mouseX<=contentX+contentWidth&&mouseY>=controlsY&&mouseY<bottom-38){
            int max=Math.max(0,featureToggles.size()-MAX_VISIBLE_FEATURES);
            if(max>0&&verticalAmount!=0){featureScroll=Mth.clamp(featureScroll-(verticalAmount>0?1:-1),0,max);applyVisibility();return true;}
        }
        if(page==Page.SHORTCUTS&&activeSlider==null&&mouseX>=contentX&&mouseX<=contentX+contentWidth&&mouseY>=controlsY&&mouseY<keybindsButton.getY()){
            int max=Math.max(0,EmoteKeybindManager.shortcuts().size()-MAX_VISIBLE_SHORTCUTS);
            // No applyVisibility call here because drawShortcuts reads shortcutScroll directly on
            // the next frame.
            if(max>0&&verticalAmount!=0){shortcutScroll=Mth.clamp(shortcutScroll-(verticalAmount>0?1:-1),0,max);return true;}
        }
        return super.mouseScrolled(mouseX,mouseY,horizontalAmount,verticalAmount);
    }

    /**
     * Maps the thumb's top (cursor minus grab offset) to a fraction of the travel, then rounds to
     * the nearest row. Example: travel 48, grab 10, cursor 34 px below the track top with max 2
     * gives (24/48)*2 = 1.
     */
    private void updateShortcutScrollFromMouse(double mouseY,Scrollbar scrollbar){
        int max=Math.max(0,EmoteKeybindManager.shortcuts().size()-MAX_VISIBLE_SHORTCUTS);
        int travel=Math.max(1,(scrollbar.bottom()-scrollbar.top())-(scrollbar.thumbBottom()-scrollbar.thumbTop()));
        double progress=(mouseY-shortcutScrollbarGrabOffset-scrollbar.top())/travel;
        shortcutScroll=Mth.clamp((int)Math.round(progress*max),0,max);
    }

    /**
     * Same mapping as for shortcuts, but visibility is reapplied right away so the sliders move
     * during the drag.
     */
    private void updateCameraSliderScrollFromMouse(double mouseY,Scrollbar scrollbar){
        int max=Math.max(0,sliders.size()-MAX_VISIBLE_CAMERA_SLIDERS),travel=Math.max(1,(scrollbar.bottom()-scrollbar.top())-(scrollbar.thumbBottom()-scrollbar.thumbTop())),progress;
        progress=(int)Math.round(((mouseY-cameraSliderScrollbarGrabOffset-scrollbar.top())/travel)*max);
        cameraSliderScroll=Mth.clamp(progress,0,max);
        applyVisibility();
    }

    /**
     * With travel 108 and max 6, each row corresponds to 18 px of thumb movement.
     */
    private void updateFeatureScrollFromMouse(double mouseY,Scrollbar scrollbar){
        int max=Math.max(0,featureToggles.size()-MAX_VISIBLE_FEATURES),travel=Math.max(1,(scrollbar.bottom()-scrollbar.top())-(scrollbar.thumbBottom()-scrollbar.thumbTop())),progress;
        progress=(int)Math.round(((mouseY-featureScrollbarGrabOffset-scrollbar.top())/travel)*max);
        featureScroll=Mth.clamp(progress,0,max);
        applyVisibility();
    }

    /**
     * A scrollbar drag ends first and consumes the release. Otherwise the framework handles the
     * release before activeSlider is cleared, so the slider sees it and ends its relative drag;
     * then the full layout returns and the value is saved.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){
        if(event.button()==0&&draggingCameraSliderScrollbar){draggingCameraSliderScrollbar=false;return true;}
        if(event.button()==0&&draggingFeatureScrollbar){draggingFeatureScrollbar=false;return true;}
        if(event.button()==0&&draggingShortcutScrollbar){draggingShortcutScrollbar=false;return true;}
        boolean handled=super.mouseReleased(event);
        if(event.button()==0&&activeSlider!=null){
            activeSlider=null;
            applyVisibility();
            ShoulderCameraSettings.save();
            return true;
        }
        return handled;
    }

    /**
     * Resets all three settings stores, turns the custom camera back on and saves. init() then
     * rebuilds the widgets so the sliders read the restored values.
     */
    private void resetValues(){ShoulderCameraSettings.reset();CombatAnimationSettings.reset();SpatialGuiSettings.reset();ShoulderCameraController.setEnabledFromEditor(true);ShoulderCameraSettings.save();init();}
    /**
     * Used as the enabled button's message; drawRow draws its own label instead of this text.
     */
    private Component enabledLabel(){return Component.translatable("punchy_moves.ui.custom_camera").append(": ").append(Component.translatable(ShoulderCameraSettings.enabled()?"punchy_moves.ui.on":"punchy_moves.ui.off"));}

    /**
     * Links a row's button to its translation key prefix and to the live state shown by its
     * toggle.
     */
    private record FeatureToggle(Button button,String key,BooleanSupplier enabled){}
    /**
     * A snapshot of the geometry. contains() covers the whole track with inclusive edges, not just
     * the thumb.
     */
    private record Scrollbar(int x,int top,int bottom,int width,int thumbTop,int thumbBottom){
        private boolean contains(double mouseX,double mouseY){return mouseX>=x&&mouseX<=x+width&&mouseY>=top&&mouseY<=bottom;}
    }

    /**
     * Stores a normalized 0..1 value and maps it linearly onto min..max. Dragging is relative, so
     * a press never makes the value jump to the cursor.
     */
    private static final class CameraSlider extends AbstractSliderButton {
        private final String label;private final float min,max,defaultValue;
        private final Consumer<Float> changed;private boolean relativeDrag;private double dragStartX,dragStartValue;
        private CameraSlider(int x,int y,int width,int height,String label,float min,float max,float defaultValue,Consumer<Float> changed){super(x,y,width,height,Component.empty(),0);this.label=label;this.min=min;this.max=max;this.defaultValue=defaultValue;this.changed=changed;updateMessage();}
        private float getFloat(){return Mth.lerp((float)value,min,max);}
        /**
         * Clamps to the range before normalizing. Example: depth range 1..8 with 4.5 gives 0.5. It
         * does not call applyValue, so initial setup does not write to the settings.
         */
        private void setFloat(float value){this.value=(Mth.clamp(value,min,max)-min)/(max-min);updateMessage();}
        /**
         * Only records the start point and takes focus; the value stays the same until the mouse
         * moves.
         */
        public boolean mouseClicked(double mouseX,double mouseY,int button){if(visible&&active&&button==0&&isMouseOver(mouseX,mouseY)){relativeDrag=true;dragStartX=mouseX;dragStartValue=value;setFocused(true);return true;}return false;}
        /**
         * The value changes by the drag distance over the width minus 10. Example: width 384 and a
         * 187 px drag add 0.5, which is +2.0 on the -2..2 range. applyValue pushes every step to
         * the settings live.
         */
        public boolean mouseDragged(double mouseX,double mouseY,int button,double dragX,double dragY){if(relativeDrag&&button==0){value=Mth.clamp(dragStartValue+(mouseX-dragStartX)/Math.max(1.0,getWidth()-10.0),0.0,1.0);updateMessage();applyValue();return true;}return false;}
        public boolean mouseReleased(double mouseX,double mouseY,int button){if(button==0&&relativeDrag){relativeDrag=false;return true;}return false;}
        /**
         * The dark backing is drawn only when the slider is shown alone. A max of 110 selects
         * whole-number display for that range. The zero marker appears only when the range spans
         * zero (vertical -1.5..2 puts it at about 0.43); otherwise -1 is passed. def marks the
         * default's normalized position.
         */
        private void drawStyled(GuiGraphics g,int mouseX,int mouseY,boolean alone){if(!visible)return;Minecraft mc=Minecraft.getInstance();if(mc==null)return;int left=getX(),top=getY(),right=left+getWidth();boolean hovered=isMouseOver(mouseX,mouseY)||isFocused();if(alone)g.fill(left-6,top-3,right+6,top+getHeight()+1,0xB3161718);String text=String.format(Locale.ROOT,max==110F?"%.0f":"%.2f",getFloat());int valueColor=relativeDrag?0xFFFFC93D:hovered?0xFFFFFFFF:0xFFD4D4D4;String itemLabel=GoldUi.ellipsize(mc.font,label,getWidth()-mc.font.width(text)-8);g.drawString(mc.font,itemLabel,left,top+2,0xFFFFFFFF,false);g.drawString(mc.font,text,right-mc.font.width(text),top+2,valueColor,false);float zero=min<0F&&max>0F?(-min)/(max-min):-1F;float def=(Mth.clamp(defaultValue,min,max)-min)/(max-min);GoldUi.slider(g,left,right,top+20,(float)value,zero,def,hovered,relativeDrag);}
        /**
         * The message always uses two decimals, even when drawStyled shows a whole number.
         */
        @Override protected void updateMessage(){setMessage(Component.literal(label+": "+String.format(Locale.ROOT,"%.2f",getFloat())));}
        /**
         * Called on every drag step, so the setter receives a value from min..max many times per
         * drag; saving waits for the mouse release.
         */
        @Override protected void applyValue(){changed.accept(getFloat());}
    }
}
