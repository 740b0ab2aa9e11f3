/*
 * Shows the active emotes as a paged wheel of up to four buttons around a central close button.
 * Clicking an emote triggers it and closes the screen. init builds the buttons for the current
 * page and records each one as a Tile. render then draws every Tile itself, with custom bevels, a
 * trimmed label and, for emote tiles, a key badge. Pressing the emote menu key again closes the
 * screen, and the game is not paused while it is open.
 */
package solletro.client.emote;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import solletro.client.ui.GoldUi;
import solletro.client.ui.PortScreen;
import solletro.client.ui.input.KeyEvent;

public final class EmoteWheelScreen extends PortScreen {
    private final List<Tile>tiles=new ArrayList<>();private int page;
    public EmoteWheelScreen(){super(Component.translatable("punchy_moves.ui.emotes"));}

    /**
     * Each page holds four emotes, so 9 emotes give (9+3)/4 = 3 pages. page is clamped in case a
     * reload shrank the list. The four positions are top, right, bottom and left of the centre,
     * spaced one tile width plus 8 across and one height plus 12 down.
     */
    @Override protected void init(){clearWidgets();tiles.clear();List<EmoteKeybindManager.RegisteredEmote>entries=EmoteKeybindManager.entries();int pages=Math.max(1,(entries.size()+3)/4);page=Math.min(page,pages-1);int cx=width/2,cy=height/2+3,w=Math.min(138,(width-36)/3),h=Math.min(52,Math.max(34,(height-100)/3)),rx=w+8,ry=h+12;int[][]positions={{cx,cy-ry},{cx+rx,cy},{cx,cy+ry},{cx-rx,cy}};
        // The button text carries the name and key, but render draws the Tile label over it.
        // Stopping at the end of the list leaves the last page partly empty.
        for(int i=0;i<4;i++){int index=page*4+i;if(index>=entries.size())break;EmoteKeybindManager.RegisteredEmote entry=entries.get(index);Button button=addRenderableWidget(Button.builder(Component.literal(entry.displayName()+" — "+entry.mapping().getTranslatedKeyMessage().getString()),ignored->{EmoteKeybindManager.trigger(entry);onClose();}).bounds(positions[i][0]-w/2,positions[i][1]-h/2,w,h).build());tiles.add(new Tile(button,entry.displayName(),entry));}
        Button close=addRenderableWidget(Button.builder(Component.translatable("punchy_moves.ui.close"),ignored->onClose()).bounds(cx-11,cy-11,22,22).build());tiles.add(new Tile(close,"X",null));
        // Both page buttons wrap, so from page 0 previous goes to the last page. rebuildWidgets
        // runs init again with the new page.
        if(pages>1){Button prev=addRenderableWidget(Button.builder(Component.translatable("punchy_moves.ui.previous"),ignored->{page=Math.floorMod(page-1,pages);rebuildWidgets();}).bounds(cx-76,height-32,28,22).build());Button next=addRenderableWidget(Button.builder(Component.translatable("punchy_moves.ui.next_page"),ignored->{page=(page+1)%pages;rebuildWidgets();}).bounds(cx+48,height-32,28,22).build());tiles.add(new Tile(prev,"<",null));tiles.add(new Tile(next,">",null));}
    }

    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){
        // Labels wider than the tile minus 12 are cut to the width minus 24 and given an ellipsis.
        // Tiles without an emote centre one line. Emote tiles add a key badge at least 20 wide
        // near the bottom, tinted gold when hovered or focused.
        g.fill(0,0,width,height,0x35000000);for(Tile tile:tiles){Button b=tile.button();boolean selected=b.isMouseOver(mouseX,mouseY)||b.isFocused();int x=b.getX(),y=b.getY(),w=b.getWidth(),h=b.getHeight();raised(g,x,y,x+w,y+h,selected);String label=tile.label();if(font.width(label)>w-12)label=font.plainSubstrByWidth(label,w-24)+"...";int textColor=selected?0xFF1B1405:0xFF1E1E1F;if(tile.entry()==null){centered(g,label,x+w/2,y+(h-9)/2-1,textColor);continue;}centered(g,label,x+w/2,y+7,textColor);String key=font.plainSubstrByWidth(tile.entry().mapping().getTranslatedKeyMessage().getString(),w-26);int kw=Math.max(20,font.width(key)+10),kx=x+(w-kw)/2,ky=y+h-21;GoldUi.outline(g,kx,ky,kx+kw,ky+13,0xFF1E1E1F);g.fill(kx+1,ky+1,kx+kw-1,ky+12,selected?0xFF7A5207:0xFF1F2021);centered(g,key,x+w/2,ky+3,0xFFFFFFFF);}int pages=Math.max(1,(EmoteKeybindManager.entries().size()+3)/4);if(pages>1)centered(g,(page+1)+" / "+pages,width/2,height-25,0xFFFFFFFF);if(EmoteKeybindManager.entries().isEmpty())centered(g,Component.translatable("punchy_moves.ui.no_emotes").getString(),width/2,height/2+28,0xFFFFFFFF);
    }

    private void centered(GuiGraphics g,String label,int x,int y,int color){g.drawString(font,label,x-font.width(label)/2,y,color,false);}

    private static void raised(GuiGraphics g,int x,int y,int right,int bottom,boolean primary){g.fill(x+4,y+4,right+4,bottom+4,0x59000000);g.fill(x+2,y+2,right+2,bottom+2,0x59000000);GoldUi.bevel(g,x,y,right,bottom,primary?GoldUi.GOLD:GoldUi.LIGHT,GoldUi.LIP,false);}  

    /**
     * Both background hooks are empty, so the world stays visible behind only the translucent fill
     * drawn in render.
     */
    @Override public void renderBackground(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){}
    @Override public void renderTransparentBackground(GuiGraphics graphics){}
    @Override public boolean keyPressed(KeyEvent event){if(EmoteKeybindManager.isMenuKey(event)){onClose();return true;}return super.keyPressed(event);}
    @Override public boolean isPauseScreen(){return false;}

    private record Tile(Button button,String label,EmoteKeybindManager.RegisteredEmote entry){}
}
