/*
 * Turns a block-model element list into the boxes that hang from a fishing rod, plus the hanging
 * line's two ends, and later reports which hanging box a quad's four corners belong to. of reads
 * the elements and seeds the hanging set from the declared bone names. It then adds elements
 * rotated exactly like a named one, and keeps adding elements that touch a non-line hanging part
 * until a pass adds nothing. The pivot is the line end closest to a still element. Elements are
 * read in model units, 16 per block; parts, pivot and end are divided by 16 into block units,
 * which partOf expects.
 */
package solletro.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One fishing rod authored as separate bones (still body, swinging bones and
 * detached hanging-line elements).
 */
public final class RodRig {
	/**
	 * Model units, measured from an element's center to a hanging box.
	 */
	private static final float TOUCHING = 0.5F;
	/**
	 * Used for corner matching in block units and for origin matching in model units.
	 */
	private static final float SAME_CORNER = 0.0001F;
	private final List<Part> parts;
	private final Vector3f pivot;
	private final Vector3f end;

	private RodRig(List<Part> parts, Vector3f pivot, Vector3f end) {
		this.parts = parts;
		this.pivot = pivot;
		this.end = end;
	}

	/**
	 * Both ends are in block units and return the rig's own vectors.
	 */
	public Vector3fc pivot() {
		return pivot;
	}

	public Vector3fc end() {
		return end;
	}

	public int parts() {
		return parts.size();
	}

	/**
	 * True when the element had a non-empty faces object.
	 */
	public boolean drawn(int part) {
		return parts.get(part).drawn;
	}

	/**
	 * Returns the first part whose corners include all four points, each axis within SAME_CORNER,
	 * or -1 when none does.
	 */
	public int partOf(Vector3fc a, Vector3fc b, Vector3fc c, Vector3fc d) {
		for (int i = 0; i < parts.size(); i++) {
			Part part = parts.get(i);
			if (part.hasCorner(a) && part.hasCorner(b) && part.hasCorner(c) && part.hasCorner(d)) {
				return i;
			}
		}

		return -1;
	}

	public static RodRig of(JsonArray source, Set<String> swinging, Set<String> lines) {
		List<Element> all = new ArrayList<>();

		for (JsonElement item : source) {
			// Non-objects and elements without a valid from and to are skipped.
			Element element = item.isJsonObject() ? Element.read(item.getAsJsonObject()) : null;
			if (element != null) all.add(element);
		}

		// The resource pack declares which loose elements are the swinging and
		// hanging line bones.
		List<Element> hanging = new ArrayList<>();
		Element line = null;

		for (Element element : all) {
			if (element.name != null && (swinging.contains(element.name) || lines.contains(element.name))) {
				hanging.add(element);
				// The longest element named as a line wins; on a tie the earlier one stays.
				if (lines.contains(element.name) && (line == null || element.length() > line.length())) {
					line = element;
				}
			}
		}

		// Returns null when no element carries a declared name.
		if (hanging.isEmpty()) return null;

		// Bones that are turned in lock-step with a named one hang off it.
		List<Element> named = List.copyOf(hanging);

		for (Element element : all) {
			if (!hanging.contains(element) && named.stream().anyMatch(b -> b.turnedLike(element))) {
				hanging.add(element);
			}
		}

		// Without a declared line the line is the longest hanging part.
		if (line == null) {
			for (Element element : hanging) {
				if (line == null || element.length() > line.length()) line = element;
			}
		}

		// Everything touching a hanging part other than the line swings with it.
		for (boolean grew = true; grew;) {
			grew = false;

			for (Element element : all) {
				if (!hanging.contains(element) && touchesBobber(element, hanging, line)) {
					hanging.add(element);
					grew = true;
				}
			}
		}

		// The pivot is the line end nearer the still rod body; without any
		// still part it is the higher end.
		Vector3f[] ends = line.ends();
		float first = nearestStill(all, hanging, ends[0]);
		float second = nearestStill(all, hanging, ends[1]);
		int top;

		// With every element hanging, both distances are infinite and the higher end is the pivot;
		// on a tie ends[0] is used.
		if (Float.isInfinite(first) && Float.isInfinite(second)) top = ends[0].y >= ends[1].y ? 0 : 1;
		else top = first <= second ? 0 : 1;

		List<Part> parts = new ArrayList<>();

		for (Element element : hanging) {
			parts.add(element.part());
		}

		// div changes the fresh ends vectors in place, turning model units into block units.
		return new RodRig(List.copyOf(parts), ends[top].div(16f), ends[1 - top].div(16f));
	}

	/**
	 * The candidate's rotated center must lie within TOUCHING of a hanging box's surface.
	 */
	private static boolean touchesBobber(Element element, List<Element> hanging, Element line) {
		Vector3f center = element.center();

		for (Element part : hanging) {
			if (part != line && part.distance(center) <= TOUCHING) return true;
		}

		return false;
	}

	/**
	 * Returns infinity when no element is still.
	 */
	private static float nearestStill(List<Element> all, List<Element> hanging, Vector3f point) {
		float nearest = Float.POSITIVE_INFINITY;

		for (Element element : all) {
			if (!hanging.contains(element)) nearest = Math.min(nearest, element.distance(point));
		}

		return nearest;
	}

	/**
	 * Eight corners already rotated and in block units.
	 */
	private record Part(Vector3f[] corners, boolean drawn) {
		boolean hasCorner(Vector3fc point) {
			for (Vector3f corner : corners) {
				if (Math.abs(corner.x() - point.x()) <= SAME_CORNER
					&& Math.abs(corner.y() - point.y()) <= SAME_CORNER
					&& Math.abs(corner.z() - point.z()) <= SAME_CORNER) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * min and max bound the unrotated box in model units. turn rotates it about origin, and back
	 * undoes that for distance checks.
	 */
	private static final class Element {
		private final String name;
		private final Vector3f min;
		private final Vector3f max;
		private final Vector3f origin;
		private final Matrix4f turn;
		private final Matrix4f back;
		private final boolean drawn;

		private Element(String name, Vector3f min, Vector3f max, Vector3f origin, Matrix4f turn, boolean drawn) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.origin = origin;
			this.turn = turn;
			this.back = turn == null ? null : new Matrix4f(turn).invert();
			this.drawn = drawn;
		}

		static Element read(JsonObject object) {
			Vector3f min = vector(object, "from");
			Vector3f max = vector(object, "to");

			if (min == null || max == null) return null;

			String name = object.has("name") && object.get("name").isJsonPrimitive() ? object.get("name").getAsString() : null;
			Vector3f origin = null;
			Matrix4f turn = null;

			if (object.has("rotation") && object.get("rotation").isJsonObject()) {
				JsonObject rotation = object.getAsJsonObject("rotation");
				origin = vector(rotation, "origin");
				// A rotation object without an origin turns about (8, 8, 8).
				if (origin == null) origin = new Vector3f(8f, 8f, 8f);
				turn = rotation(rotation);
			}

			boolean drawn = object.has("faces") && object.get("faces").isJsonObject() && !object.getAsJsonObject("faces").isEmpty();

			// Sorting the corners keeps a box valid when from exceeds to.
			return new Element(name, new Vector3f(min).min(max), new Vector3f(min).max(max), origin, turn, drawn);
		}

		/** The element's rotation transform. */
		private static Matrix4f rotation(JsonObject rotation) {
			Matrix4f matrix;

			// Either a single axis and angle (axis defaults to y, angle to 0) or x/y/z angles in
			// degrees; 0.017453292 converts degrees to radians.
			if (rotation.has("axis") || rotation.has("angle")) {
				float angle = rotation.has("angle") ? rotation.get("angle").getAsFloat() : 0f;
				String axis = rotation.has("axis") ? rotation.get("axis").getAsString().toLowerCase(Locale.ROOT) : "y";
				Vector3f unit = switch (axis) {
					case "x" -> new Vector3f(1f, 0f, 0f);
					case "z" -> new Vector3f(0f, 0f, 1f);
					default -> new Vector3f(0f, 1f, 0f);
				};
				matrix = angle == 0f ? new Matrix4f() : new Matrix4f().rotation(angle * 0.017453292f, unit);
			} else {
				float x = rotation.has("x") ? rotation.get("x").getAsFloat() : 0f;
				float y = rotation.has("y") ? rotation.get("y").getAsFloat() : 0f;
				float z = rotation.has("z") ? rotation.get("z").getAsFloat() : 0f;
				matrix = new Matrix4f().rotationZYX(z * 0.017453292f, y * 0.017453292f, x * 0.017453292f);
			}

			boolean rescale = rotation.has("rescale") && rotation.get("rescale").getAsBoolean();

			if (rescale && !isIdentity(matrix)) {
				// Each axis is scaled by 1 over the largest component of its rotated unit vector.
				// For 45° about y the x and z factors are about 1.414 and y stays 1.
				matrix.scale(rescale(matrix, 1f, 0f, 0f), rescale(matrix, 0f, 1f, 0f), rescale(matrix, 0f, 0f, 1f));
			}

			return matrix;
		}

		private static float rescale(Matrix4f matrix, float x, float y, float z) {
			Vector3f axis = matrix.transformDirection(new Vector3f(x, y, z));
			return 1f / Math.max(Math.max(Math.abs(axis.x), Math.abs(axis.y)), Math.abs(axis.z));
		}

		private static boolean isIdentity(Matrix4f matrix) {
			return (matrix.properties() & Matrix4fc.PROPERTY_IDENTITY) != 0 || matrix.equals(new Matrix4f(), 1e-7F);
		}

		private static Vector3f vector(JsonObject object, String key) {
			// Null unless the key holds an array of exactly three entries. A non-numeric entry
			// throws, which RodRigs.readRig catches.
			if (!object.has(key) || !object.get(key).isJsonArray()) return null;

			JsonArray array = object.getAsJsonArray(key);

			return array.size() != 3
				? null
				: new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
		}

		/**
		 * The largest of the three box extents.
		 */
		float length() {
			return Math.max(Math.max(max.x - min.x, max.y - min.y), max.z - min.z);
		}

		/**
		 * Both elements must have the same non-identity rotation (within 1e-5) about the same
		 * origin.
		 */
		boolean turnedLike(Element other) {
			return turn != null
				&& other.turn != null
				&& !isIdentity(turn)
				&& origin.distance(other.origin) <= SAME_CORNER
				&& turn.equals(other.turn, 1e-5F);
		}

		private Vector3f turned(Vector3f vertex) {
			// Modifies the passed vertex, so every caller passes a fresh vector.
			return turn == null ? vertex : turn.transformPosition(vertex.sub(origin)).add(origin);
		}

		Vector3f center() {
			return turned(new Vector3f(min).add(max).mul(0.5F));
		}

		/** The long axis' two loose ends: through its center, full length. */
		Vector3f[] ends() {
			Vector3f size = new Vector3f(max).sub(min);
			// Picks the longest axis, with ties going to x, then y; a 1×8×1 box gives y.
			int axis = size.x >= size.y && size.x >= size.z ? 0 : size.y >= size.z ? 1 : 2;
			Vector3f center = new Vector3f(min).add(max).mul(0.5F);
			// The two ends are the centers of the faces across the long axis.
			Vector3f low = new Vector3f(center).setComponent(axis, min.get(axis));
			Vector3f high = new Vector3f(center).setComponent(axis, max.get(axis));

			return new Vector3f[]{turned(low), turned(high)};
		}

		float distance(Vector3f vertex) {
			// Measured in the element's own turned frame, where it is a plain box.
			Vector3f local = back == null ? new Vector3f(vertex) : back.transformPosition(new Vector3f(vertex).sub(origin)).add(origin);
			float x = Math.max(0f, Math.max(min.x - local.x, local.x - max.x));
			float y = Math.max(0f, Math.max(min.y - local.y, local.y - max.y));
			float z = Math.max(0f, Math.max(min.z - local.z, local.z - max.z));

			return (float) Math.sqrt(x * x + y * y + z * z);
		}

		Part part() {
			// The part's corners once the element's rotation is applied, in block units.
			Vector3f[] corners = new Vector3f[8];
			// Bit 0 picks x, bit 1 picks y and bit 2 picks z, so i = 0 is the min corner and i = 7
			// the max.
			for (int i = 0; i < 8; i++) {
				Vector3f point = new Vector3f(
					(i & 1) == 0 ? min.x : max.x,
					(i & 2) == 0 ? min.y : max.y,
					(i & 4) == 0 ? min.z : max.z
				);

				corners[i] = turned(point).div(16f);
			}

			return new Part(corners, drawn);
		}
	}
}
