// Stand-in for Minecraft 1.21.1's Holder: a value with its registry key and the tags it carries.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	boolean is(ResourceLocation id);

	boolean is(ResourceKey<T> key);

	boolean is(TagKey<T> tag);

	final class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;
		private final Set<TagKey<T>> tags = new HashSet<>();

		/** A holder of {@code value} under {@code key} (null for a value outside any registry). */
		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return key;
		}

		@Override
		public T value() {
			return value;
		}

		@Override
		public boolean is(ResourceLocation id) {
			return key != null && key.location().equals(id);
		}

		@Override
		public boolean is(ResourceKey<T> other) {
			return other.equals(key);
		}

		@Override
		public boolean is(TagKey<T> tag) {
			return tags.contains(tag);
		}

		public void bindTags(Collection<TagKey<T>> added) {
			tags.addAll(added);
		}
	}
}
