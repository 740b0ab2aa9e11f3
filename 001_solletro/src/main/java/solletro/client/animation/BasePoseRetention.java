/*
 * Holds validated per-bone weights between 0 and 1, read from a JSON object whose keys must be
 * among the names in BONES. over() layers one set on top of another. value() looks up a bone,
 * swapping left and right sides on request and letting upper-body bones inherit the waist weight;
 * an absent weight comes back as NaN.
 */
package solletro.client.animation;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Per-bone retention weights in 0..1; a missing value yields an empty retention. */
record BasePoseRetention(Map<String, Float> bones) {
   static final BasePoseRetention EMPTY = new BasePoseRetention(Map.of());
   static final Set<String> BONES = Set.of("root", "waist", "head", "body", "left_arm", "right_arm", "left_leg", "right_leg");
   private static final Set<String> UPPER_BODY = Set.of("body", "head", "left_arm", "right_arm");

   BasePoseRetention {
      // Map.copyOf makes the map unmodifiable and throws on a null map, key or value.
      bones = Map.copyOf(bones);
   }

   static BasePoseRetention parse(JsonElement value, String path) {
      // Only a missing element counts as empty; a JSON null is not an object and is rejected
      // below.
      if (value == null) {
         return EMPTY;
      } else if (!value.isJsonObject()) {
         throw invalid(path, "esperado um objeto por osso");
      } else {
         Map<String, Float> result = new HashMap<>();

         for(Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            String field = path + "." + entry.getKey();
            if (!BONES.contains(entry.getKey())) {
               throw invalid(field, "osso desconhecido");
            }

            JsonElement number = entry.getValue();
            if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) {
               throw invalid(field, "esperado um número entre 0 e 1");
            }

            float weight = number.getAsFloat();
            // getAsFloat turns out-of-range numbers such as 1e40 into infinity, which the finite
            // check rejects.
            if (!Float.isFinite(weight) || weight < 0.0F || weight > 1.0F) {
               throw invalid(field, "esperado um número entre 0 e 1");
            }

            result.put(entry.getKey(), weight);
         }

         return new BasePoseRetention(result);
      }
   }

   /**
    * Entries of this take precedence per bone. For example, {head: 0.2} over {head: 1, waist: 0.5}
    * gives {head: 0.2, waist: 0.5}.
    */
   BasePoseRetention over(BasePoseRetention fallback) {
      if (this.bones.isEmpty()) {
         return fallback;
      } else if (fallback.bones.isEmpty()) {
         return this;
      } else {
         Map<String, Float> merged = new HashMap<>(fallback.bones);
         merged.putAll(this.bones);
         return new BasePoseRetention(merged);
      }
   }

   float value(String bone, boolean left) {
      // When left is set, the side prefixes swap, so value("left_arm", true) reads right_arm.
      if (left) {
         if (bone.startsWith("left_")) {
            bone = "right_" + bone.substring(5);
         } else if (bone.startsWith("right_")) {
            bone = "left_" + bone.substring(6);
         }
      }

      Float value = this.bones.get(bone);
      // Only body, head and the arms inherit waist; root, waist and the legs with no entry give
      // NaN.
      if (value == null && UPPER_BODY.contains(bone)) {
         value = this.bones.get("waist");
      }

      return value == null ? Float.NaN : value;
   }

   private static IllegalArgumentException invalid(String path, String message) {
      return new IllegalArgumentException("Compat " + path + ": " + message);
   }
}
