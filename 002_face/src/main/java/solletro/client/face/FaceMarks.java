package solletro.client.face;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * The player's own marks of where the eyes and brows sit on a skin, kept per skin in
 * `config/punchy_moves/face_marks.json`, and the rigs built from marks. Marks are 64 face
 * cells, row by row, each {@link #NONE}, {@link #PUPIL}, {@link #WHITE} or {@link #BROW}.
 */
public final class FaceMarks {
    public static final int NONE = 0, PUPIL = 1, WHITE = 2, BROW = 3;
    /** The letter each kind of cell is saved as. */
    private static final String LETTERS = ".pwb";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Marks by skin key. */
    private static final Map<String, int[]> MARKS = new ConcurrentHashMap<>();
    private static volatile boolean loaded;
    /** Rigs built from marks per skin: without the hat layer (slot 0) and with it (slot 1). */
    private static final Map<ResourceLocation, Built> RIGS = new ConcurrentHashMap<>();

    private record Built(int[] marks, FaceRig[] rigs) {
    }

    private FaceMarks() {
    }

    /**
     * The key a skin's settings are kept under. Downloaded skins are named after their
     * content's hash and the default skins after their file, so the key holds across sessions.
     */
    public static String key(ResourceLocation texture) {
        return texture.toString();
    }

    /** The player's marks for a skin, or null when there are none. */
    public static int[] marks(ResourceLocation texture) {
        load();
        return MARKS.get(key(texture));
    }

    /** Sets the player's marks for a skin and saves them; null removes them. */
    public static void set(ResourceLocation texture, int[] marks) {
        load();
        if (marks == null) MARKS.remove(key(texture));
        else MARKS.put(key(texture), marks.clone());
        invalidateRig(texture);
        save();
    }

    /** The rig built from a skin's marks, kept until the marks or the skin change. */
    public static FaceRig rig(ResourceLocation texture, int[] marks, int[] pixels, boolean withHat) {
        Built built = RIGS.get(texture);
        if (built == null || built.marks() != marks) {
            built = new Built(marks, new FaceRig[2]);
            RIGS.put(texture, built);
        }
        int slot = withHat ? 1 : 0;
        if (built.rigs()[slot] == null) built.rigs()[slot] = build(marks, pixels, withHat);
        return built.rigs()[slot];
    }

    /**
     * Builds a rig from marks on a 64-wide skin: each connected group of pupil and white cells
     * is an eye, each row run of brow cells a brow, both ordered left to right.
     */
    public static FaceRig build(int[] marks, int[] pixels, boolean withHat) {
        int[] face = FaceFinder.face(pixels, withHat);
        int skin = FaceFinder.skin(face);
        List<FaceRig.Eye> eyes = new ArrayList<>();
        List<FaceRig.Brow> brows = new ArrayList<>();
        boolean[] taken = new boolean[64];
        for (int cell = 0; cell < 64; cell++) {
            int kind = marks[cell];
            if (taken[cell] || kind == NONE) continue;
            if (kind == BROW) {
                int col = cell % 8, row = cell / 8, width = 0;
                while (col + width < 8 && marks[cell + width] == BROW) taken[cell + width++] = true;
                int[] at = FaceFinder.near(face, skin, col, row, width, 1);
                brows.add(new FaceRig.Brow(col, row, width, at[0], at[1],
                        FaceFinder.onHat(pixels, withHat, col, row, width, 1)));
                continue;
            }
            // The eye's cells, found outward from this one.
            List<Integer> group = new ArrayList<>(List.of(cell));
            taken[cell] = true;
            for (int i = 0; i < group.size(); i++) {
                int at = group.get(i);
                for (int next : new int[] {at - 8, at + 8, at % 8 > 0 ? at - 1 : -1, at % 8 < 7 ? at + 1 : -1}) {
                    if (next >= 0 && next < 64 && !taken[next] && (marks[next] == PUPIL || marks[next] == WHITE)) {
                        taken[next] = true;
                        group.add(next);
                    }
                }
            }
            eyes.add(eye(group, marks, face, skin, pixels, withHat));
        }
        eyes.sort(Comparator.comparingInt(FaceRig.Eye::col));
        brows.sort(Comparator.comparingInt(FaceRig.Brow::col));
        return new FaceRig(List.copyOf(eyes), List.copyOf(brows));
    }

    /** One eye: its box, its first white cell and its first run of pupil columns. */
    private static FaceRig.Eye eye(List<Integer> group, int[] marks, int[] face, int skin,
                                   int[] pixels, boolean withHat) {
        int left = 8, top = 8, right = -1, bottom = -1, white = -1;
        boolean[] pupils = new boolean[8];
        group.sort(null);
        for (int cell : group) {
            left = Math.min(left, cell % 8);
            right = Math.max(right, cell % 8);
            top = Math.min(top, cell / 8);
            bottom = Math.max(bottom, cell / 8);
            if (marks[cell] == WHITE && white < 0) white = cell;
            if (marks[cell] == PUPIL) pupils[cell % 8] = true;
        }
        int pupil = left;
        while (pupil <= right && !pupils[pupil]) pupil++;
        int pupilWidth = 0;
        while (pupil + pupilWidth <= right && pupils[pupil + pupilWidth]) pupilWidth++;
        if (pupilWidth == 0) pupil = left;
        int width = right - left + 1, height = bottom - top + 1;
        int[] lid = FaceFinder.near(face, skin, left, top, width, height);
        return new FaceRig.Eye(left, top, width, height, lid[0], lid[1],
                FaceFinder.onHat(pixels, withHat, left, top, width, height),
                white < 0 ? -1 : white % 8, white < 0 ? -1 : white / 8, pupil, pupilWidth);
    }

    /** Forgets the rigs built for a skin. */
    public static void invalidateRig(ResourceLocation texture) {
        RIGS.remove(texture);
    }

    /** Forgets every built rig, and reads the marks from the file again on next use. */
    public static void clearCache() {
        RIGS.clear();
        loaded = false;
    }

    private static Path file() {
        return FaceSettings.facesDir().getParent().resolve("face_marks.json");
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        MARKS.clear();
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        JsonObject json;
        try {
            json = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (json == null) return;
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            try {
                JsonArray rows = e.getValue().getAsJsonArray();
                int[] marks = new int[64];
                for (int cell = 0; cell < 64; cell++) {
                    marks[cell] = Math.max(0, LETTERS.indexOf(rows.get(cell / 8).getAsString().charAt(cell % 8)));
                }
                MARKS.put(e.getKey(), marks);
            } catch (RuntimeException ignored) {
                // A bad entry is skipped; the rest of the file still loads.
            }
        }
    }

    private static synchronized void save() {
        JsonObject json = new JsonObject();
        MARKS.forEach((skin, marks) -> {
            JsonArray rows = new JsonArray();
            for (int row = 0; row < 8; row++) {
                StringBuilder line = new StringBuilder();
                for (int col = 0; col < 8; col++) line.append(LETTERS.charAt(marks[row * 8 + col]));
                rows.add(line.toString());
            }
            json.add(skin, rows);
        });
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The marks stay in memory when the file can't be written.
        }
    }
}
