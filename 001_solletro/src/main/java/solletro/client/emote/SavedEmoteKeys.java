/*
 * Looks up a saved key value in options lines of the form key_<name>:<value>. The current lines
 * are tried before the startup lines, and when a legacy name is given, the older key_Punchy Emote:
 * <name>: form is tried too.
 */
package solletro.client.emote;

import java.util.List;

public final class SavedEmoteKeys {
    public static final String FIRST_PERSON_MENU="key.punchy_moves.first_person_menu";
    /**
     * Falls back to the value saved under the external main-menu binding name.
     */
    static String firstPersonMenu(List<String>startup,List<String>current){String s=find(startup,current,FIRST_PERSON_MENU,null);return s!=null?s:find(startup,current,"key.punchy.open_main_menu",null);}
    static String find(List<String>startup,List<String>current,String name,String legacy){String saved=find(current,name,legacy);return saved!=null?saved:find(startup,name,legacy);}

    private SavedEmoteKeys() {}

    public interface StartupOptions {
        List<String> solletro$startupKeyLines();
    }

    static String find(List<String>lines,String name,String legacyName){String key="key_"+name+":";for(String line:lines)if(line.startsWith(key))return line.substring(key.length());if(legacyName!=null){String legacy="key_Punchy Emote: "+legacyName+":";for(String line:lines)if(line.startsWith(legacy))return line.substring(legacy.length());}return null;}
}
